// Stand-in for the landscape engine: collection helpers.
package o3

object CollectionUtil {
    fun <T> of(vararg items: T) = listOf(*items)
}
