// Stand-in for the landscape engine: text fields. Nothing is drawn.
package text

import font.Font
import rs.lib.mp.pixi.DisplayObject

class TextFormat(val font: Font, val size: Int)

class TextField(val format: TextFormat) : DisplayObject() {
    var text = ""
        private set

    @JvmName("setTextTo")
    fun setText(t: String) { text = t }
    fun refresh() {}
}

object TextFactory {
    fun create(format: TextFormat) = TextField(format)
}
