/*
 * Opens one WebSocket for each connect on its own IO scope and decodes every binary frame into an
 * Envelope, whose type chooses the payload serializer. It places the results as events on an
 * unlimited channel, which events exposes as a flow. send does the reverse: it encodes the
 * payload, then wraps it in an Envelope. Every received envelope also refreshes a clock offset,
 * and serverTimeMs and estimatePosition use it to extrapolate playback. Sending needs an open
 * socket, so send returns false until Connected has been emitted. disconnect only starts the
 * close, and the connection coroutine then emits Disconnected.
 */
package org.draroren.listentogether

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.serializer

/** Speaks to the listen-together server over a WebSocket, one binary [Envelope] a frame. */
class ListenTogetherClient(private val serverUrl: String) {
    /**
     * With a SupervisorJob, a connection coroutine that fails does not cancel the scope, so later
     * connect and disconnect calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = HttpClient(CIO) { install(WebSockets) }
    /**
     * UNLIMITED means the reader never suspends on a slow collector. receiveAsFlow hands each
     * event to only one collector, so there must be a single consumer of events.
     */
    private val channel = Channel<ListenTogetherEvent>(Channel.UNLIMITED)
    val events: Flow<ListenTogetherEvent> = channel.receiveAsFlow()

    /**
     * This is set only while inside the webSocket block. While it is null, send returns false and
     * disconnect does nothing.
     */
    @Volatile private var socket: DefaultClientWebSocketSession? = null
    @Volatile private var connection: Job? = null
    /**
     * disconnect sets this so that a connect call made while the old job is still winding down
     * opens a new connection instead of returning early.
     */
    @Volatile private var closing = false
    /** Server clock minus local clock, from the last server envelope. */
    @Volatile private var clockOffsetMs: Long? = null

    fun connect() {
        // Calling connect again on a live connection that is not closing does nothing.
        if (connection?.isActive == true && !closing) return
        // A connection still closing after disconnect() ends before the new one opens.
        val previous = connection
        closing = false
        connection = scope.launch {
            previous?.join()
            var closeReason: CloseReason? = null
            val failure = runCatching {
                http.webSocket(serverUrl) {
                    socket = this
                    channel.send(ListenTogetherEvent.Connected())
                    for (frame in incoming) {
                        // Text and control frames are skipped. A frame that fails to decode throws
                        // out of the block, which ends the connection, and the exception's message
                        // becomes the Disconnected reason.
                        if (frame is Frame.Binary) channel.send(decode(frame.readBytes()))
                    }
                    // The close reason is read only after incoming ends, so it is the reason
                    // carried by the peer's close frame.
                    closeReason = this.closeReason.await()
                }
            }.exceptionOrNull()
            socket = null
            // The close counts as clean only with no exception and close code 1000. For example, a
            // server closing with 1001 (going away) gives clean = false.
            val clean = failure == null && closeReason?.code == CloseReason.Codes.NORMAL.code
            // The close frame's message is preferred over the exception message; with neither, the
            // reason is null.
            channel.send(ListenTogetherEvent.Disconnected(clean, closeReason?.message ?: failure?.message))
        }
    }

    fun disconnect() {
        val open = socket ?: return
        closing = true
        // The close runs on the scope, so disconnect returns before the socket has actually
        // closed.
        scope.launch { open.close(CloseReason(CloseReason.Codes.NORMAL, "")) }
    }

    suspend fun send(type: String, payload: Any?): Boolean {
        val open = socket ?: return false
        return runCatching {
            val bytes = if (payload == null) ByteArray(0)
            else ProtoBuf.encodeToByteArray(serializer(payload.javaClass), payload)
            open.send(Frame.Binary(true, ProtoBuf.encodeToByteArray(Envelope.serializer(), Envelope(type, bytes))))
        }.isSuccess
    }

    /**
     * Returns null until the first envelope has arrived. For example, an offset of +1500 at local
     * time 10_000 gives 11_500.
     */
    fun serverTimeMs(): Long? = clockOffsetMs?.let { System.currentTimeMillis() + it }

    /**
     * For example, position 5_000 set at server time 100_000, with the server clock now at
     * 100_800, gives 5_800. When paused, without an action time or without a known clock, the
     * position is returned unchanged. maxOf keeps clock skew from moving the position backwards.
     */
    fun estimatePosition(positionMs: Long, lastActionServerTimeMs: Long, isPlaying: Boolean): Long {
        val now = serverTimeMs()
        if (!isPlaying || lastActionServerTimeMs <= 0L || now == null) return positionMs
        return positionMs + maxOf(0L, now - lastActionServerTimeMs)
    }

    private fun decode(bytes: ByteArray): ListenTogetherEvent {
        val envelope = ProtoBuf.decodeFromByteArray(Envelope.serializer(), bytes)
        // The offset is measured when the frame arrives, so it includes the frame's travel time.
        // Every envelope updates it, including ones of unknown type.
        clockOffsetMs = envelope.serverTimeMs - System.currentTimeMillis()
        // A type missing from the table becomes Noop rather than an error.
        val serializer = payloadSerializers[envelope.type] ?: return ListenTogetherEvent.Noop
        return ListenTogetherEvent.ServerMessage(envelope.type, ProtoBuf.decodeFromByteArray(serializer, envelope.payload))
    }

    private companion object {
        /**
         * playback_action and sync_playback share one payload class. The event keeps the type, so
         * receivers can still tell them apart.
         */
        val payloadSerializers: Map<String, KSerializer<*>> = mapOf(
            "room_created" to RoomCreatedPayload.serializer(),
            "join_approved" to JoinApprovedPayload.serializer(),
            "join_rejected" to JoinRejectedPayload.serializer(),
            "join_request" to JoinRequestPayload.serializer(),
            "user_joined" to UserJoinedPayload.serializer(),
            "suggestion_received" to SuggestionReceivedPayload.serializer(),
            "sync_state" to SyncStatePayload.serializer(),
            "user_left" to UserLeftPayload.serializer(),
            "user_disconnected" to UserDisconnectedPayload.serializer(),
            "user_reconnected" to UserReconnectedPayload.serializer(),
            "kicked" to KickedPayload.serializer(),
            "playback_action" to PlaybackActionPayload.serializer(),
            "sync_playback" to PlaybackActionPayload.serializer(),
            "host_changed" to HostChangedPayload.serializer(),
            "buffer_wait" to BufferWaitPayload.serializer(),
            "buffer_complete" to BufferCompletePayload.serializer(),
            "error" to ErrorPayload.serializer(),
        )
    }
}
