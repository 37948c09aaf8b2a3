// Stand-in for the landscape engine: array helpers.
package o3

object ArrayUtil {
    fun <T> contains(array: Array<T>, item: T) = item in array
}
