// Stand-in for the landscape engine: string helpers.
package strings

object StringUtil {
    /** The number with at least two digits: 7 gives "07". */
    fun toPaddedString(n: Int) = "%02d".format(n)
}
