// Stand-in for the landscape engine: the street life: it stages its symbols, ticks them and hands them the taps that hit them.
package street

import platform.Ticker
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TapEvent
import symbol.StreetLifeSymbol

class StreetLife(private val stage: Stage) {
    val symbols = mutableListOf<StreetLifeSymbol>()

    init {
        stage.onMotion.add { e -> if (e != null) symbols.filter { it.hits(e.x, e.y) }.forEach { it.doTap(TapEvent(e.x, e.y)) } }
        Ticker.add { dt -> symbols.forEach { it.tick(dt) } }
    }

    fun add(s: StreetLifeSymbol, x: Float, y: Float) {
        symbols.add(s)
        s.stageAt(stage, x, y)
    }
}
