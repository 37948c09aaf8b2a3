package app.pelsalix

import landscape.LandscapeContext
import sound.Sound

/** The landscape's ambience: the sea loops while the controller is started and play is on, quieter at night. */
class SoundController(private val context: LandscapeContext) {
    private val sea = Sound("pelsalix/sea")
    private var started = false
    private var playing = false
    private var on = false

    init {
        sea.setLoops(-1)
    }

    fun start() {
        started = true
        update()
    }

    fun setPlaying(v: Boolean) {
        playing = v
        update()
    }

    fun dispose() {
        started = false
        update()
    }

    private fun update() {
        // Acts only when the wanted state changes, so repeated calls never restart the loop.
        if (on == (started && playing)) return
        on = !on
        if (!on) return sea.stop()
        // Daylight is read only when the loop starts; it is not followed while playing.
        sea.setVolume(context.daylight)
        sea.play()
    }
}
