// Stand-in for the landscape engine: the layer a symbol is drawn on.
package layer

class SymbolLayer(val name: String) {
    companion object {
        fun default() = SymbolLayer("default")
    }
}
