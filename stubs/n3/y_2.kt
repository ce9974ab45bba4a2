// Stand-in for the host engine: its hidden-string table. d(n) gives an opaque key built from n;
// nothing is decoded.
package n3

object y_2 {
    @JvmStatic
    fun d(n: Int): String = "y_2#$n"
}
