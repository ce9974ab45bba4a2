package app.log

import rs.core.severe

/**
 * Error log with custom keys: the keys set before an error are reported with it.
 */
object Log {
    private val customKeys = LinkedHashMap<String, Any>()

    fun setCustomKey(key: String, value: Float) {
        customKeys[key] = value
    }

    fun error(message: String) {
        // Keys print in insertion order; setting a key again keeps its position but takes the new
        // value.
        severe(if (customKeys.isEmpty()) message else "$message $customKeys")
    }
}
