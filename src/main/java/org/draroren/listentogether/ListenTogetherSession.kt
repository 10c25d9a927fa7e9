/*
 * Keeps a shared-listening session's local state in step with a server by way of
 * ListenTogetherClient. Public commands launch coroutines that send named messages through
 * client.send, and some of them also update the local SessionState straight away. Server events
 * are collected by a single collector that connect() starts, and each event passes through onEvent
 * and handleServerMessage, which fold it into the state. Every change goes through
 * MutableStateFlow.update or a whole new SessionState, and observers read the result from state.
 * The two auto-approve flags let join requests and suggestions be answered as soon as they arrive,
 * without being listed for the user.
 */
package org.draroren.listentogether

import com.maxrave.common.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ListenTogetherSession(
    private val client: ListenTogetherClient,
    context: CoroutineContext = Dispatchers.Default,
) : CoroutineScope {
    /**
     * SupervisorJob lets one launched send fail without cancelling the event collector or other
     * sends in this scope.
     */
    private val scopeContext = SupervisorJob() + context
    override val coroutineContext: CoroutineContext get() = scopeContext

    private val mutableState = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    /**
     * Non-null once connect() has started collecting, which keeps a second connect() from adding a
     * duplicate collector that would apply every event twice.
     */
    private var collectorJob: Job? = null
    /**
     * Read by the "join_request" and "suggestion_received" handlers; when true, those requests are
     * approved right away and never reach the state lists.
     */
    var autoApproveJoins = false
    var autoApproveSuggestions = false

    /** Username sent on create/join; reported into the room */
    private var localUsername: String = ""

    fun connect() {
        // Only the first call starts collecting; disconnect() never cancels this job, so the same
        // collector serves later reconnects.
        if (collectorJob == null) {
            collectorJob = launch {
                client.events.collect { onEvent(it) }
            }
        }
        // Status drops to Idle and old errors clear before the client connects; Connected is set
        // only when the client reports a Connected event.
        mutableState.update {
            it.copy(status = SessionStatus.Idle, errorMessage = null)
        }
        client.connect()
    }

    fun disconnect() {
        client.disconnect()
        // Replaces the whole state with defaults, dropping room, participants and queue;
        // localUsername and the auto-approve flags are kept.
        mutableState.value = SessionState()
    }

    fun createRoom(username: String) = launch {
        // Stored so that the "room_created" handler can name the creator, since that reply carries
        // only the room code and user id.
        localUsername = username.trim()
        client.send("create_room", CreateRoomPayload(username = localUsername))
    }

    fun joinRoom(roomCode: String, username: String) = launch {
        localUsername = username.trim()
        // Normalises the code, so " ab12 " becomes "AB12".
        val code = roomCode.trim().uppercase()
        // pendingRoomCode marks a join in flight; it is cleared by join_approved, join_rejected, a
        // server error, clearTransient or a failed send.
        mutableState.update { it.copy(pendingRoomCode = code, errorMessage = null) }
        val sent = client.send(
            "join_room",
            JoinRoomPayload(roomCode = code, username = localUsername),
        )
        // A false result from send means nothing went out, so the pending join is undone and "Not
        // connected" is shown.
        if (!sent) mutableState.update { it.copy(pendingRoomCode = null, errorMessage = "Not connected") }
    }

    fun clearTransient() {
        mutableState.update { it.copy(pendingRoomCode = null) }
    }

    fun leaveRoom() = launch {
        client.send("leave_room", LeaveRoomPayload())
        // Room fields are cleared whatever send returned; status, userId, isPlaying, syncPosition
        // and queue are left as they were.
        mutableState.update {
            it.copy(
                roomCode = null,
                isHost = false,
                participants = emptyList(),
                joinRequests = emptyList(),
                suggestions = emptyList(),
                currentTrack = null,
                waitingFor = emptyList(),
            )
        }
    }

    fun approveJoin(userId: String) = launch {
        client.send("approve_join", ApproveJoinPayload(userId = userId))
        // Removed from the list at once instead of waiting for the server; when called by
        // auto-approve, the request was never listed, so the filter changes nothing.
        mutableState.update { s ->
            s.copy(joinRequests = s.joinRequests.filterNot { it.userId == userId })
        }
    }

    fun rejectJoin(userId: String) = launch {
        client.send("reject_join", RejectJoinPayload(userId = userId))
        mutableState.update { s ->
            s.copy(joinRequests = s.joinRequests.filterNot { it.userId == userId })
        }
    }

    fun approveSuggestion(suggestionId: String) = launch {
        client.send("approve_suggestion", ApproveSuggestionPayload(suggestionId = suggestionId))
        // Same local removal as for join requests; it has no effect when reached from the
        // auto-approve path.
        removeSuggestion(suggestionId)
    }

    fun rejectSuggestion(suggestionId: String) = launch {
        client.send("reject_suggestion", RejectSuggestionPayload(suggestionId = suggestionId))
        removeSuggestion(suggestionId)
    }

    fun kickUser(userId: String) = launch {
        client.send("kick_user", KickUserPayload(userId = userId))
    }

    fun transferHost(newHostId: String) = launch {
        client.send("transfer_host", TransferHostPayload(newHostId = newHostId))
    }

    fun sendPlaybackAction(
        action: String,
        trackId: String,
        positionMs: Long,
        trackInfo: TrackInfo?,
        queue: List<TrackInfo> = emptyList(),
        expectedAdvanceTo: String = "",
    ) = launch {
        // Server wall-clock time of the action.
        val serverTime = client.serverTimeMs() ?: 0L
        // timestampMs carries the server clock at send time, or 0 when the client cannot give one.
        client.send(
            "playback_action",
            PlaybackActionPayload(
                action = action,
                trackId = trackId,
                positionMs = positionMs,
                trackInfo = trackInfo,
                queue = queue,
                expectedAdvanceTo = expectedAdvanceTo,
                timestampMs = serverTime,
            ),
        )
    }

    // Sends only the queue; receivers of "sync_queue" keep their current sync position.
    fun sendSyncQueue(queue: List<TrackInfo>, expectedAdvanceTo: String) = launch {
        // No track or position is sent here; the playback handler below keeps syncPosition when
        // the action is "sync_queue".
        val serverTime = client.serverTimeMs() ?: 0L
        client.send(
            "playback_action",
            PlaybackActionPayload(
                action = "sync_queue",
                queue = queue,
                expectedAdvanceTo = expectedAdvanceTo,
                timestampMs = serverTime,
            ),
        )
    }

    /**
     * The third argument is state.positionMs, which the playback handler fills with the
     * timestampMs of the last received playback action rather than a track position.
     */
    fun estimatePosition(positionMs: Long, isPlaying: Boolean): Long =
        client.estimatePosition(positionMs, mutableState.value.positionMs, isPlaying)

    /**
     * request_sync carries no payload; the server's reply comes back as an event.
     */
    fun requestSync() = launch { client.send("request_sync", null) }

    fun bufferReady(trackId: String) = launch {
        client.send("buffer_ready", BufferReadyPayload(trackId = trackId))
    }

    fun clearError() {
        mutableState.update { it.copy(errorMessage = null) }
    }

    private fun removeSuggestion(suggestionId: String) {
        mutableState.update { s ->
            s.copy(suggestions = s.suggestions.filterNot { it.suggestionId == suggestionId })
        }
    }

    /**
     * Runs on the collector coroutine, once for each event emitted by client.events.
     */
    private fun onEvent(event: ListenTogetherEvent) {
        when (event) {
            is ListenTogetherEvent.Connected -> {
                mutableState.update {
                    it.copy(status = SessionStatus.Connected(event.roomId))
                }
            }
            is ListenTogetherEvent.Disconnected -> {
                // A clean close keeps room data and only sets Idle; any other close wipes the
                // whole state and shows the reason, or "Disconnected" when none is given.
                if (event.clean) {
                    mutableState.update { it.copy(status = SessionStatus.Idle) }
                } else {
                    val reason = event.reason ?: "Disconnected"
                    mutableState.value = SessionState(
                        status = SessionStatus.Error(reason),
                    )
                }
            }
            is ListenTogetherEvent.ServerMessage -> handleServerMessage(event.type, event.payload)
            is ListenTogetherEvent.Noop -> Unit
        }
    }

    private fun handleServerMessage(type: String, payload: Any?) {
        when (type) {
            "room_created" -> {
                // Every handler that uses "as? … ?: return" drops a payload of the wrong type
                // without changing state.
                val p = payload as? RoomCreatedPayload ?: return
                // The participant list is replaced with just this user. The name comes from
                // localUsername, which holds the trimmed username from createRoom.
                mutableState.update { s ->
                    s.copy(
                        roomCode = p.roomCode,
                        userId = p.userId,
                        isHost = true,
                        participants = listOf(
                            Participant(
                                userId = p.userId,
                                username = localUsername,
                                isHost = true,
                                isConnected = true,
                            ),
                        ),
                    )
                }
            }
            "join_approved" -> {
                val p = payload as? JoinApprovedPayload ?: return
                // Ask for the current track and position.
                launch { client.send("request_sync", null) }
                val room = p.state
                // When the payload has no room state, the participant list starts out empty.
                val users = room?.users?.map { u -> ParticipantMapper.toParticipant(u) } ?: emptyList()
                mutableState.update { s ->
                    s.copy(
                        roomCode = p.roomCode,
                        userId = p.userId,
                        isHost = false,
                        participants = users,
                        currentTrack = room?.currentTrack,
                        isPlaying = room?.isPlaying ?: false,
                        syncPosition = room?.positionMs ?: 0L,
                        queue = room?.queue ?: emptyList(),
                        pendingRoomCode = null,
                    )
                }
            }
            "join_rejected" -> {
                val p = payload as? JoinRejectedPayload
                // A missing payload, a null reason or a blank reason such as "  " all give "The
                // host declined", so a rejection always ends the pending join.
                val reason = p?.reason?.ifBlank { null } ?: "The host declined"
                mutableState.update { it.copy(pendingRoomCode = null, errorMessage = reason) }
            }
            "join_request" -> {
                val p = payload as? JoinRequestPayload ?: return
                if (autoApproveJoins) {
                    // approveJoin sends approve_join in its own coroutine; the request is never
                    // added to joinRequests.
                    approveJoin(p.userId)
                } else {
                    // Returning the same s for a userId already listed keeps repeated requests
                    // from stacking.
                    mutableState.update { s ->
                        if (s.joinRequests.any { it.userId == p.userId }) s
                        else s.copy(joinRequests = s.joinRequests + JoinRequest(p.userId, p.username))
                    }
                }
            }
            "user_joined" -> {
                val p = payload as? UserJoinedPayload ?: return
                // A duplicate user_joined for a userId already present leaves the list unchanged.
                mutableState.update { s ->
                    if (s.participants.any { it.userId == p.userId }) s
                    else s.copy(
                        participants = s.participants + Participant(
                            userId = p.userId,
                            username = p.username,
                            isHost = false,
                            isConnected = true,
                        ),
                    )
                }
            }
            "suggestion_received" -> {
                val p = payload as? SuggestionReceivedPayload ?: return
                // A suggestion without trackInfo is dropped before the auto-approve check, so it
                // is neither approved nor listed.
                val track = p.trackInfo ?: return
                if (autoApproveSuggestions) {
                    approveSuggestion(p.suggestionId)
                } else {
                    mutableState.update { s ->
                        if (s.suggestions.any { it.suggestionId == p.suggestionId }) s
                        else s.copy(
                            suggestions = s.suggestions + Suggestion(
                                suggestionId = p.suggestionId,
                                fromUsername = p.fromUsername,
                                trackInfo = track,
                            ),
                        )
                    }
                }
            }
            "sync_state" -> {
                // Unlike the playback handler, this leaves positionMs alone, so estimatePosition
                // keeps using the last action's timestamp.
                val p = payload as? SyncStatePayload ?: return
                mutableState.update { s ->
                    s.copy(
                        currentTrack = p.currentTrack,
                        isPlaying = p.isPlaying,
                        syncPosition = p.positionMs,
                        // Keep existing queue if the server omitted it.
                        queue = p.queue.ifEmpty { s.queue },
                    )
                }
            }
            "user_left" -> {
                val p = payload as? UserLeftPayload ?: return
                mutableState.update { s ->
                    s.copy(participants = s.participants.filterNot { it.userId == p.userId })
                }
            }
            "user_disconnected" -> {
                // A disconnected user stays listed, marked isConnected = false; only user_left
                // removes them.
                val p = payload as? UserDisconnectedPayload ?: return
                mutableState.update { s ->
                    s.copy(
                        participants = s.participants.map {
                            if (it.userId == p.userId) it.copy(isConnected = false) else it
                        },
                    )
                }
            }
            "user_reconnected" -> {
                val p = payload as? UserReconnectedPayload ?: return
                mutableState.update { s ->
                    s.copy(
                        participants = s.participants.map {
                            if (it.userId == p.userId) it.copy(isConnected = true) else it
                        },
                    )
                }
            }
            "kicked" -> {
                // A null reason, or a missing payload, falls back to the default text.
                val p = payload as? KickedPayload
                val reason = p?.reason ?: "Removed from the room"
                // Everything but the connection status is reset, so the socket can stay Connected
                // while all room data is gone.
                mutableState.value = SessionState(
                    status = mutableState.value.status,
                    errorMessage = reason,
                )
            }
            "playback_action", "sync_playback" -> {
                // Example: action "seek" keeps isPlaying and takes p.positionMs; "play" sets
                // isPlaying true; "sync_queue" keeps both isPlaying and syncPosition and changes
                // only the queue (and the track if one is sent).
                val p = payload as? PlaybackActionPayload ?: return
                mutableState.update { s ->
                    val track = p.trackInfo ?: s.currentTrack
                    // Do NOT flip isPlaying for sync_queue (queue edits aren't transport).
                    val isPlaying = when (p.action) {
                        "play" -> true
                        "pause" -> false
                        else -> s.isPlaying
                    }
                    // sync_queue: carry the last sync position forward.
                    val syncPos = if (p.action == "sync_queue") s.syncPosition else p.positionMs
                    // positionMs is given the sender's server timestamp, which estimatePosition
                    // later uses as its reference point.
                    s.copy(
                        currentTrack = track,
                        isPlaying = isPlaying,
                        syncPosition = syncPos,
                        queue = p.queue.ifEmpty { s.queue },
                        positionMs = p.timestampMs,
                    )
                }
            }
            "host_changed" -> {
                // Recomputes isHost for this user and sets the host flag on any participant whose
                // id matches newHostId, clearing it on all others.
                val p = payload as? HostChangedPayload ?: return
                mutableState.update { s ->
                    s.copy(
                        isHost = p.newHostId == s.userId,
                        participants = s.participants.map {
                            it.copy(isHost = it.userId == p.newHostId)
                        },
                    )
                }
            }
            "buffer_wait" -> {
                val p = payload as? BufferWaitPayload ?: return
                // isBuffering is true exactly for the participants whose ids are in waitingFor;
                // all others are set to false.
                mutableState.update { s ->
                    s.copy(
                        waitingFor = p.waitingFor,
                        participants = s.participants.map {
                            it.copy(isBuffering = p.waitingFor.contains(it.userId))
                        },
                    )
                }
            }
            "buffer_complete" -> {
                // Clears the waiting list and every buffering flag together, so the two stay in
                // agreement.
                mutableState.update { s ->
                    s.copy(
                        waitingFor = emptyList(),
                        participants = s.participants.map { it.copy(isBuffering = false) },
                    )
                }
            }
            "error" -> {
                val p = payload as? ErrorPayload ?: return
                // Rate-limit errors are ignored: they are not logged and the state does not
                // change.
                if (p.code == "rate_limited") return
                Logger.e("ListenTogetherSession", "Server error ${p.code}: ${p.message}")
                // Clear a half-finished join and surface a readable message.
                mutableState.update {
                    // A blank message falls back to the error code, so errorMessage is never left
                    // blank while the code has text.
                    it.copy(
                        pendingRoomCode = null,
                        errorMessage = p.message.ifBlank { p.code },
                    )
                }
            }
        }
    }
}
