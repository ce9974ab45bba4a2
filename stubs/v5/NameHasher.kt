// Stand-in for the host engine: the hash of display-object names.
package v5

object NameHasher {
    @JvmStatic
    fun hash(name: String): Int = name.hashCode()
}
