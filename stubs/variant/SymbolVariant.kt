// Stand-in for the landscape engine: the shapes a symbol can take.
package variant

object SymbolVariant {
    val B = arrayOf("B1", "B2", "B3")
}
