/*
 * Plain immutable data whose defaults all mean "nothing known": the tests expect SessionState()
 * exactly after disconnect, and after a kick they expect everything except status and errorMessage
 * to be back at its default. Lists hold the room's members, pending join requests, suggestions and
 * the queue; waitingFor holds user ids, as BufferWaitPayload sends them.
 */
package org.draroren.listentogether

/** Everything a session knows about its connection and its room. */
data class SessionState(
    val status: SessionStatus = SessionStatus.Idle,
    val roomCode: String? = null,
    val userId: String? = null,
    val isHost: Boolean = false,
    val participants: List<Participant> = emptyList(),
    val joinRequests: List<JoinRequest> = emptyList(),
    val suggestions: List<Suggestion> = emptyList(),
    val currentTrack: TrackInfo? = null,
    val isPlaying: Boolean = false,
    val syncPosition: Long = 0L,
    val positionMs: Long = 0L,
    val queue: List<TrackInfo> = emptyList(),
    val waitingFor: List<String> = emptyList(),
    val pendingRoomCode: String? = null,
    val errorMessage: String? = null,
)

/** Connection status of a session. */
sealed class SessionStatus {
    data object Idle : SessionStatus()
    /**
     * The client always emits Connected with a null roomId.
     */
    data class Connected(val roomId: String? = null) : SessionStatus()
    data class Error(val message: String = "") : SessionStatus()
}

/** A member of the room as the session shows it. */
data class Participant(
    val userId: String = "",
    val username: String = "",
    val isHost: Boolean = false,
    val isConnected: Boolean = false,
    val isBuffering: Boolean = false,
)

/** A user asking the host to be let into the room. */
data class JoinRequest(val userId: String = "", val username: String = "")

/** A track a guest suggested, waiting for the host. */
data class Suggestion(
    val suggestionId: String = "",
    val fromUsername: String = "",
    val trackInfo: TrackInfo = TrackInfo(),
)
