// Stand-in for the landscape engine: the hash that display objects are found by.
package hashing

object NameHash {
    fun of(name: String?): Int = name?.hashCode() ?: 0
}
