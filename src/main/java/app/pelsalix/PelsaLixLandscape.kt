/*
 * Assembles the landscape at init. It sets up a view with fixed parallax, horizon and front scale,
 * then one child group attached at 2. That group receives sky, sun, grass, trees, the main part,
 * birds, sparkles, balloons, clouds and, only when the config is enabled, the egg hint scene. A
 * sound controller is created last, started with the current play state, kept in step by
 * doPlayChange and disposed before the base class.
 */
package app.pelsalix

import rs.lib.mp.math.Vector2 as FloatPoint
import k9.SoundFlag
import kc.DisplayObject
import landscape.LandscapeView
import kc.PathActor
import nc.BirdFlock
import nc.ChildGroup
import oc.SparkleEmitter
import pc.BalloonSet
import rf.LandscapePart
import sf.TreeLayer
import uc.CloudLayer

class PelsaLixLandscape : DisplayObject() {

    /**
     * Set only in doInit; reading it earlier throws because it is lateinit.
     */
    lateinit var mainPart: LandscapePart

    private lateinit var soundController: SoundController

    override fun doDispose() {
        // Requires doInit to have run, since soundController is lateinit and would throw
        // otherwise.
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        setSoundFlag(SoundFlag.DEFAULT)
        var landscapeView: LandscapeView = LandscapeView(this)
        landscapeView.setParallax(1f)
        landscapeView.setHorizonHeight(200f)
        landscapeView.setFrontScale(1f)
        addLandscapeView(landscapeView)
        var group: ChildGroup = ChildGroup()
        group.attach(this, 2)
        var landGroup = landscapeView.layers
        landGroup.addPart(group)
        group.addPart(SkyLayer())
        group.addPart(SunLayer())
        var grassLayer: PathActor = GrassLayer()
        grassLayer.setSpeed(300f)
        group.addPart(grassLayer)
        var treeLayer: PathActor = TreeLayer()
        treeLayer.setSpeed(500f)
        group.addPart(treeLayer)
        var mainPart: LandscapePart = LandscapePart()
        group.addPart(mainPart)
        this.mainPart = mainPart
        var birdFlock: BirdFlock = BirdFlock(300f, "birds", "sea_mc")
        birdFlock.birdType = "seagull"
        group.addPart(birdFlock)
        birdFlock.setFlockSize(20f)
        var sparkle: SparkleEmitter = SparkleEmitter()
        sparkle.spawnMin = FloatPoint(400f, 310f)
        sparkle.spawnMax = FloatPoint(1000f, 2500f)
        sparkle.lifeMs = 1000f
        sparkle.density = 0.2f
        sparkle.color = 0xffffff
        group.addPart(sparkle)
        var balloons: BalloonSet = BalloonSet("balloons", "backLand_mc")
        // Balloon width follows the view scale, e.g. a scale of 2 gives 830.
        balloons.setWidth(landscapeView.getScale() * 415)
        group.addPart(balloons)
        var cloudLayer: CloudLayer = CloudLayer(200f)
        cloudLayer.rangeMin = 677f
        cloudLayer.rangeMax = 503f
        cloudLayer.speed = 0.1f
        cloudLayer.opacity = 0.75f
        group.addPart(cloudLayer)
        if (getContext().config.isEnabled()) {
            group.addPart(EggHintScene())
        }
        soundController = SoundController(getContext())
        // The initial play state is passed before start; later changes arrive through
        // doPlayChange.
        soundController.setPlaying(isPlay())
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        soundController.setPlaying(play)
    }

    companion object {
    }
}
