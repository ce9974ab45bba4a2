// Stand-in for the host engine: its assertion helper (a null value fails).
package core

fun <T> assertNotNull(value: T?): T = checkNotNull(value) { "Required value was null." }
