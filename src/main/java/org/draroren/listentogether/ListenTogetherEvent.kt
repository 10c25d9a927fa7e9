/*
 * Connected marks an open socket. Disconnected ends it and says whether the close was normal.
 * ServerMessage carries a decoded payload with its type. Noop stands for an unknown type.
 */
package org.draroren.listentogether

/** What the client reports to the session. */
sealed class ListenTogetherEvent {
    data class Connected(val roomId: String? = null) : ListenTogetherEvent()
    data class Disconnected(val clean: Boolean = false, val reason: String? = null) : ListenTogetherEvent()
    data class ServerMessage(val type: String = "", val payload: Any? = null) : ListenTogetherEvent()
    data object Noop : ListenTogetherEvent()
}
