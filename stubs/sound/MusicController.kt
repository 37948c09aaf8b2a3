// Stand-in for the landscape engine: the stage's music, whose track only reports how it is set.
package sound

import rs.core.p

class MusicController {
    private val track = MusicTrack()
    fun getTrack() = track
}

class MusicTrack {
    fun setLoop(v: Boolean) = p("music track loop=$v")
    fun setVolume(v: Float) = p("music track volume=$v")
    fun setRadius(v: Float) = p("music track radius=$v")
    fun setPan(v: Float) = p("music track pan=$v")
}
