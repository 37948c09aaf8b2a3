// Stand-in for the landscape engine: a landscape (context, model, views, art, play state) and its parts.
package kc

import k9.SoundFlag
import landscape.LandscapeContext
import landscape.LandscapeView
import platform.Platform
import rs.core.p
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

/** A landscape: the host gives it its context and model, then plays and pauses it. */
open class DisplayObject {
    private lateinit var context: LandscapeContext
    lateinit var model: PelsaLixModel
        private set
    /** The landscape's art. */
    val container: DisplayObjectContainer = BlankClip()
    val views = mutableListOf<LandscapeView>()
    var soundFlag: SoundFlag? = null
        private set
    private var play = false

    fun init(context: LandscapeContext, model: PelsaLixModel) {
        this.context = context
        this.model = model
        doInit()
    }

    fun setPlay(v: Boolean) {
        if (v == play) return
        play = v
        doPlayChange(v)
    }

    fun getContext() = context
    fun isPlay() = play
    fun setSoundFlag(f: SoundFlag) { soundFlag = f }

    fun addLandscapeView(v: LandscapeView) {
        views.add(v)
        p("view: parallax ${v.parallax}, horizon ${v.horizonHeight}, scale ${v.getScale()}")
    }

    protected open fun doInit() {}
    protected open fun doDispose() = views.clear()
    protected open fun doPlayChange(play: Boolean) {}
}

/** Blank art: every named clip exists, empty. */
class BlankClip : DisplayObjectContainer() {
    override fun getChildByName(name: String) =
        super.getChildByName(name) ?: BlankClip().also { it.name = name; addChild(it) }
}

/** A part of a landscape; the group it is added to hands it the landscape and starts it. */
open class PathActor {
    var owner: DisplayObject? = null
    var speed = 0f

    @JvmName("setSpeedTo")
    fun setSpeed(v: Float) { speed = v }
    fun getLandscape() = checkNotNull(owner)
    fun getContainer() = getLandscape().container
    fun getScale() = getLandscape().views.first().getScale()
    fun getRandom() = Platform.random

    fun start(landscape: DisplayObject) {
        owner = landscape
        doPrepare()
        doInit()
    }

    protected open fun doPrepare() {}
    protected open fun doInit() {}
}
