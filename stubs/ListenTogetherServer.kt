// Stand-in for the real listen-together server, for the tests and the example only: rooms live in
// memory and every message goes over one WebSocket path, /ws, as binary Envelopes.
package org.draroren.listentogether

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.serializer

private class Member(val userId: String, val username: String, var socket: WebSocketSession) {
    var isHost = false
    var isConnected = true
    fun info() = UserInfo(userId, username, isHost, isConnected)
}

private class Room(val code: String) {
    val members = mutableListOf<Member>()
    val asking = mutableMapOf<String, Member>()
    val suggestions = mutableMapOf<String, TrackInfo>()
    val waitingFor = mutableListOf<String>()
    var queue = listOf<TrackInfo>()
    var currentTrack: TrackInfo? = null
    var isPlaying = false
    var positionMs = 0L
    var positionSetAt = System.currentTimeMillis()

    fun position() = positionMs + if (isPlaying) System.currentTimeMillis() - positionSetAt else 0L
    fun state() = RoomState(members.map { it.info() }, queue, currentTrack, isPlaying, position())
    fun member(userId: String) = members.firstOrNull { it.userId == userId }
    suspend fun toAll(type: String, payload: Any, except: Member? = null) =
        members.filter { it !== except && it.isConnected }.forEach { it.socket.push(type, payload) }
}

private val rooms = mutableMapOf<String, Room>()
private val lock = Mutex()

private fun newId() = UUID.randomUUID().toString()

private suspend fun WebSocketSession.push(type: String, payload: Any) {
    val bytes = ProtoBuf.encodeToByteArray(serializer(payload.javaClass), payload)
    val envelope = Envelope(type, bytes, System.currentTimeMillis())
    // A socket that dropped meanwhile is told nothing; the others still are.
    runCatching { send(Frame.Binary(true, ProtoBuf.encodeToByteArray(Envelope.serializer(), envelope))) }
}

/** One socket's place on the server: its room, and the member it is there once admitted. */
private class Connection(val socket: WebSocketSession) {
    var room: Room? = null
    val me get() = room?.members?.firstOrNull { it.socket === socket }

    suspend fun handle(envelope: Envelope) {
        val bytes = envelope.payload
        val room = room
        val me = me
        when (envelope.type) {
            "create_room" -> {
                val code = (1..6).map { ('A'..'Z').random() }.joinToString("")
                val host = Member(newId(), ProtoBuf.decodeFromByteArray<CreateRoomPayload>(bytes).username, socket)
                host.isHost = true
                rooms[code] = Room(code).also { it.members += host; this.room = it }
                socket.push("room_created", RoomCreatedPayload(code, host.userId, newId()))
            }
            "join_room" -> {
                val p = ProtoBuf.decodeFromByteArray<JoinRoomPayload>(bytes)
                val target = rooms[p.roomCode]
                    ?: return socket.push("error", ErrorPayload("room_not_found", "No room with code ${p.roomCode}"))
                this.room = target
                val returning = target.members.firstOrNull { !it.isConnected && it.username == p.username }
                if (returning != null) {
                    returning.socket = socket
                    returning.isConnected = true
                    socket.push("join_approved", JoinApprovedPayload(target.code, returning.userId, target.state()))
                    target.toAll("user_reconnected", UserReconnectedPayload(returning.userId), except = returning)
                } else {
                    val asker = Member(newId(), p.username, socket)
                    target.asking[asker.userId] = asker
                    target.members.filter { it.isHost }.forEach {
                        it.socket.push("join_request", JoinRequestPayload(asker.userId, asker.username))
                    }
                }
            }
            "approve_join" -> {
                val asker = room?.asking?.remove(ProtoBuf.decodeFromByteArray<ApproveJoinPayload>(bytes).userId) ?: return
                room.members += asker
                asker.socket.push("join_approved", JoinApprovedPayload(room.code, asker.userId, room.state()))
                room.toAll("user_joined", UserJoinedPayload(asker.userId, asker.username), except = asker)
            }
            "reject_join" -> {
                val p = ProtoBuf.decodeFromByteArray<RejectJoinPayload>(bytes)
                val asker = room?.asking?.remove(p.userId) ?: return
                asker.socket.push("join_rejected", JoinRejectedPayload(p.reason))
            }
            "leave_room" -> {
                if (room == null || me == null) return
                room.members -= me
                this.room = null
                room.toAll("user_left", UserLeftPayload(me.userId, me.username))
            }
            "kick_user" -> {
                val target = room?.member(ProtoBuf.decodeFromByteArray<KickUserPayload>(bytes).userId) ?: return
                room.members -= target
                target.socket.push("kicked", KickedPayload())
                room.toAll("user_left", UserLeftPayload(target.userId, target.username))
            }
            "transfer_host" -> {
                val newHostId = ProtoBuf.decodeFromByteArray<TransferHostPayload>(bytes).newHostId
                if (room?.member(newHostId) == null) return
                room.members.forEach { it.isHost = it.userId == newHostId }
                room.toAll("host_changed", HostChangedPayload(newHostId))
            }
            "playback_action" -> {
                if (room == null) return
                val p = ProtoBuf.decodeFromByteArray<PlaybackActionPayload>(bytes)
                val newTrack = p.trackId.isNotEmpty() && p.trackId != room.currentTrack?.id
                room.currentTrack = p.trackInfo ?: room.currentTrack
                room.isPlaying = when (p.action) {
                    "play" -> true
                    "pause" -> false
                    else -> room.isPlaying
                }
                if (p.action != "sync_queue") {
                    room.positionMs = p.positionMs
                    room.positionSetAt = System.currentTimeMillis()
                }
                if (p.queue.isNotEmpty()) room.queue = p.queue
                room.toAll("playback_action", p, except = me)
                if (newTrack) {
                    room.waitingFor.clear()
                    room.waitingFor += room.members.filter { it !== me && it.isConnected }.map { it.userId }
                    if (room.waitingFor.isNotEmpty()) room.toAll("buffer_wait", BufferWaitPayload(room.waitingFor.toList()))
                }
            }
            "buffer_ready" -> {
                if (room == null || me == null || !room.waitingFor.remove(me.userId)) return
                if (room.waitingFor.isNotEmpty()) room.toAll("buffer_wait", BufferWaitPayload(room.waitingFor.toList()))
                else room.toAll("buffer_complete", BufferCompletePayload(ProtoBuf.decodeFromByteArray<BufferReadyPayload>(bytes).trackId))
            }
            "request_sync" -> {
                if (room == null) return
                socket.push("sync_state", SyncStatePayload(room.currentTrack, room.isPlaying, room.position(), room.queue))
            }
            "suggest_track" -> {
                if (room == null || me == null) return
                val id = newId()
                val track = ProtoBuf.decodeFromByteArray<TrackInfo>(bytes)
                room.suggestions[id] = track
                room.members.filter { it.isHost }.forEach {
                    it.socket.push("suggestion_received", SuggestionReceivedPayload(id, me.username, track))
                }
            }
            "approve_suggestion" -> {
                val track = room?.suggestions?.remove(ProtoBuf.decodeFromByteArray<ApproveSuggestionPayload>(bytes).suggestionId)
                if (track != null) room.queue += track
            }
            "reject_suggestion" -> room?.suggestions?.remove(ProtoBuf.decodeFromByteArray<RejectSuggestionPayload>(bytes).suggestionId)
        }
    }

    suspend fun dropped() {
        val me = me ?: return
        me.isConnected = false
        room?.toAll("user_disconnected", UserDisconnectedPayload(me.userId, me.username))
    }
}

/** Starts the stand-in on localhost at [port] (0 picks a free one) and returns the port it bound. */
fun startListenTogetherServer(port: Int): Int {
    val server = embeddedServer(CIO, port = port, host = "localhost") {
        install(WebSockets)
        routing {
            webSocket("/ws") {
                val connection = Connection(this)
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Binary) continue
                        val envelope = ProtoBuf.decodeFromByteArray(Envelope.serializer(), frame.readBytes())
                        lock.withLock { connection.handle(envelope) }
                    }
                } finally {
                    lock.withLock { connection.dropped() }
                }
            }
        }
    }.start(wait = false)
    return runBlocking { server.engine.resolvedConnectors().first().port }
}

fun main(args: Array<String>) {
    val port = startListenTogetherServer(args.firstOrNull()?.toInt() ?: 0)
    println("Listen-together stand-in server on ws://localhost:$port/ws")
    Thread.currentThread().join()
}
