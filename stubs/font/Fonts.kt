// Stand-in for the landscape engine: fonts.
package font

class Font(val name: String)

object Fonts {
    fun getDefault() = Font("default")
}
