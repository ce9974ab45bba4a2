// Stand-in for the host engine: its log functions p and severe.
package rs.core

import host.Trace

fun p(msg: String) {
    Trace.program("p", msg)
}

fun severe(msg: String) {
    Trace.program("severe", msg)
}
