/*
 * Drives a host and a guest session through one room on the server whose URL is the first
 * argument, then prints what the guest ends up holding. Each step waits on the state flow for the
 * effect of the previous one, because the order matters: both must be connected before the room is
 * created, and the room code must exist before the guest joins. The whole exchange must finish
 * within ten seconds.
 */
package org.draroren.listentogether

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A host creates a room, a guest joins it, the host plays a track: prints what the guest then holds. */
fun main(args: Array<String>) = runBlocking {
    val serverUrl = args.firstOrNull() ?: "ws://localhost:8080/ws"
    // Auto-approval lets the guest's join through without an approveJoin call.
    val host = ListenTogetherSession(ListenTogetherClient(serverUrl)).apply { autoApproveJoins = true }
    val guest = ListenTogetherSession(ListenTogetherClient(serverUrl))
    withTimeout(10_000) {
        host.connect()
        guest.connect()
        host.state.first { it.status is SessionStatus.Connected }
        guest.state.first { it.status is SessionStatus.Connected }
        host.createRoom("Alice")
        // first returns only a state whose roomCode is set, so the !! cannot fail.
        val roomCode = host.state.first { it.roomCode != null }.roomCode!!
        guest.joinRoom(roomCode, "Bob")
        guest.state.first { it.roomCode != null }
        val first = TrackInfo(id = "track-1", title = "First song", artist = "Some band")
        val second = TrackInfo(id = "track-2", title = "Second song", artist = "Some band")
        host.sendPlaybackAction("play", first.id, 0L, first, listOf(first, second))
        val state = guest.state.first { it.isPlaying && it.queue.isNotEmpty() }
        println("Room code:    ${state.roomCode}")
        println("Participants: ${state.participants.joinToString { it.username + if (it.isHost) " (host)" else "" }}")
        println("Now playing:  ${state.currentTrack?.title}, isPlaying=${state.isPlaying}")
        println("Queue:        ${state.queue.joinToString { it.title }}")
    }
    guest.disconnect()
    host.disconnect()
}
