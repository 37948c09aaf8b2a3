// Stand-in for the landscape engine: a sound that only reports what it was asked to play.
package sound

import rs.core.p

class Sound(val name: String) {
    var loops = 0
        private set
    var pan = 0f
        private set
    var volume = 1f
        private set

    fun setLoops(n: Int) { loops = n }
    fun setPan(v: Float) { pan = v }
    fun setVolume(v: Float) { volume = v }
    fun play() = p("sound $name loops=$loops pan=%.2f volume=%.2f".format(pan, volume))
    fun stop() = p("sound $name stopped")
}

class SoundManager {
    fun getSound(name: String) = Sound(name)
    fun play(name: String, volume: Float, pan: Float) = getSound(name).apply { setVolume(volume); setPan(pan) }.play()
    fun draw(name: String, volume: Float, pan: Float) = play(name, volume, pan)
}
