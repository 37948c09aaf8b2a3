// Stand-in for the landscape engine: the hash that display objects are found by.
package hashing

object NameHash {
    fun of(name: String?): Int = name?.hashCode() ?: 0
    fun fromName(name: String) = of(name)
    fun getNameHash(name: String) = of(name)
    fun get(name: String?) = of(name)
}
