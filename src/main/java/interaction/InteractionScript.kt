package interaction

/**
 * A script that asks a partner for a scene together ("interaction_request"); the partner answers
 * only while it is ready.
 */
interface InteractionScript {
    /**
     * True while free to join a scene; partners answer a request with 1 then, 0 otherwise.
     */
    fun isReady(): Boolean
}
