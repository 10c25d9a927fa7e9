/*
 * Runs sessions against the in-process server that serverUrl starts once per JVM, using the
 * helpers in Rooms.kt. Every step waits on the state flow through until, so each assertion sees
 * the state after the server's reply, and a missing reply fails with a timeout after five seconds.
 * All tests share one server, so each one builds its own rooms and users. Equality checks compare
 * whole TrackInfo values, so any field that does not survive the trip through the client, the
 * server and back fails them.
 */
package org.draroren.listentogether

import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ListenTogetherSessionTest {
    /**
     * Only this track sets a duration, so comparing it whole checks that duration survives the
     * round trip.
     */
    private val first = TrackInfo(id = "t1", title = "First", duration = 180_000L)
    private val second = TrackInfo(id = "t2", title = "Second")
    private val third = TrackInfo(id = "t3", title = "Third")

    @Test
    fun connectDisconnectAndRefusedConnection() = runBlocking {
        val session = connected()
        session.disconnect()
        // This is checked without waiting, so disconnect must reset the state before it returns.
        assertEquals(SessionState(), session.state.value)
        session.connect()
        session.until { it.status is SessionStatus.Connected }

        // Binding port 0 picks a free port; once the socket is closed nothing listens there, so
        // the connection is refused and the session must reach Error.
        val nothingListens = ServerSocket(0).use { it.localPort }
        val refused = ListenTogetherSession(ListenTogetherClient("ws://localhost:$nothingListens/ws"))
        refused.connect()
        refused.until { it.status is SessionStatus.Error }
        Unit
    }

    @Test
    fun createRoom() = runBlocking {
        // The surrounding spaces are expected to be trimmed, because the participant below is
        // named "Ann".
        val (host, code) = hostWithRoom("  Ann  ")
        val state = host.state.value
        // The server makes six-letter codes.
        assertEquals(6, code.length)
        assertTrue(state.isHost)
        assertEquals(listOf(Participant(state.userId!!, "Ann", isHost = true, isConnected = true)), state.participants)
    }

    @Test
    fun joinWithApprovalAutoApprovalAndHarmlessMistakes() = runBlocking {
        val (host, code) = hostWithRoom()
        val guest = connected()
        // A lower-case, padded code still reaches the room: the server looks codes up exactly, so
        // the session must trim and upper-case it, as pendingRoomCode equalling code confirms.
        guest.joinRoom("  ${code.lowercase()} ", "Guest")
        val request = host.until { it.joinRequests.isNotEmpty() }.joinRequests.single()
        assertEquals("Guest", request.username)
        assertEquals(code, guest.state.value.pendingRoomCode)
        host.approveJoin(request.userId)
        val joined = guest.until { it.roomCode == code }
        // The order follows the room's member list: the host first, then each approved guest.
        assertEquals(listOf("Host", "Guest"), joined.participants.map { it.username })
        assertFalse(joined.isHost)
        assertNull(joined.pendingRoomCode)
        val hostSide = host.until { it.participants.size == 2 }
        assertTrue(hostSide.joinRequests.isEmpty())
        assertTrue(hostSide.participants.last().isConnected)

        // With auto-approval the host never keeps a join request.
        val (autoHost, _) = hostWithGuest()
        assertTrue(autoHost.state.value.joinRequests.isEmpty())

        // This session never connects, so joinRoom must fail at once with "Not connected" and
        // leave no pending code.
        val offline = ListenTogetherSession(ListenTogetherClient(serverUrl))
        offline.joinRoom(code, "Late")
        val notConnected = offline.until { it.errorMessage != null }
        assertEquals("Not connected", notConnected.errorMessage)
        assertNull(notConnected.pendingRoomCode)
    }

    @Test
    fun rejectJoin() = runBlocking {
        val (host, code) = hostWithRoom()
        val guest = connected()
        guest.joinRoom(code, "Guest")
        host.rejectJoin(host.until { it.joinRequests.isNotEmpty() }.joinRequests.single().userId)
        val rejected = guest.until { it.errorMessage != null }
        assertEquals("The host declined", rejected.errorMessage)
        assertNull(rejected.pendingRoomCode)
        // After a rejection the guest has neither a room nor a pending code.
        assertNull(rejected.roomCode)
    }

    @Test
    fun leaveRoom() = runBlocking {
        val (host, guest) = hostWithGuest()
        guest.leaveRoom()
        val left = guest.until { it.roomCode == null }
        assertTrue(left.participants.isEmpty())
        assertFalse(left.isHost)
        // The host learns of the departure through user_left and is left with only itself.
        assertEquals(listOf(host.id), host.until { it.participants.size == 1 }.participants.map { it.userId })
    }

    @Test
    fun kick() = runBlocking {
        val (host, guest) = hostWithGuest()
        host.kickUser(guest.id)
        val kicked = guest.until { it.errorMessage != null }
        // A kicked guest loses its room, participants and playback state, but the connection
        // itself stays open.
        assertEquals(SessionState(status = kicked.status, errorMessage = "Removed from the room"), kicked)
        assertTrue(kicked.status is SessionStatus.Connected)
        assertEquals(listOf(host.id), host.until { it.participants.size == 1 }.participants.map { it.userId })
    }

    @Test
    fun transferHost() = runBlocking {
        val (host, guest) = hostWithGuest()
        host.transferHost(guest.id)
        host.until { !it.isHost }
        val promoted = guest.until { it.isHost }
        // Both sides must agree that exactly one participant, the guest, is now host.
        assertEquals(guest.id, promoted.participants.single { it.isHost }.userId)
        assertEquals(guest.id, host.state.value.participants.single { it.isHost }.userId)
    }

    @Test
    fun playAndPause() = runBlocking {
        val (host, guest) = hostWithGuest()
        host.sendPlaybackAction("play", first.id, 5_000L, first, listOf(first, second))
        val playing = guest.until { it.isPlaying }
        assertEquals(first, playing.currentTrack)
        assertTrue(playing.syncPosition >= 5_000L) // a late reply to the join's request_sync adds a few ms
        assertEquals(listOf(first, second), playing.queue)
        delay(20) // lets the room's clock move on
        // While playing, the estimate grows with the room's clock, so it exceeds the synced
        // position.
        assertTrue(guest.estimatePosition(playing.syncPosition, true) > playing.syncPosition)

        // Pause carries no track and no queue; the room keeps its current track and its queue, as
        // the next asserts expect.
        host.sendPlaybackAction("pause", first.id, 6_000L, null)
        val paused = guest.until { !it.isPlaying }
        assertEquals(first, paused.currentTrack)
        assertEquals(listOf(first, second), paused.queue)
        // When paused, estimatePosition returns the position unchanged: 6_000.
        assertEquals(6_000L, guest.estimatePosition(paused.syncPosition, paused.isPlaying))
    }

    @Test
    fun syncQueueKeepsTransport() = runBlocking {
        val (host, guest) = hostWithGuest()
        host.sendPlaybackAction("play", first.id, 5_000L, first, listOf(first))
        guest.until { it.isPlaying }
        // The server leaves position and play state alone for sync_queue, so the guest keeps
        // playing the first track from at least 5_000 while only the queue changes.
        host.sendSyncQueue(listOf(first, third), "t3")
        val synced = guest.until { it.queue.size == 2 }
        assertTrue(synced.isPlaying)
        assertTrue(synced.syncPosition >= 5_000L)
        assertEquals(first, synced.currentTrack)
    }

    @Test
    fun requestSync() = runBlocking {
        val (host, guest) = hostWithGuest()
        host.sendPlaybackAction("play", second.id, 1_000L, second, listOf(second, third))
        guest.until { it.isPlaying }
        // The host's own action never comes back to it: only a sync brings the room's state.
        assertNull(host.state.value.currentTrack)
        // The room's answer is the sync_state reply.
        host.requestSync()
        val synced = host.until { it.currentTrack != null }
        assertEquals(second, synced.currentTrack)
        assertEquals(listOf(second, third), synced.queue)
        assertTrue(synced.isPlaying && synced.syncPosition >= 1_000L)
    }

    @Test
    fun bufferingNewTrack() = runBlocking {
        val (host, guest) = hostWithGuest()
        // A play of a track the room is not already on makes the room wait for every connected
        // member except the sender: here waitingFor is [guest], and with the host listed first,
        // the buffering flags are [false, true].
        host.sendPlaybackAction("play", first.id, 0L, first, listOf(first))
        for (side in listOf(host, guest)) {
            val waiting = side.until { it.waitingFor.isNotEmpty() }
            assertEquals(listOf(guest.id), waiting.waitingFor)
            assertEquals(listOf(false, true), waiting.participants.map { it.isBuffering })
        }
        // The last member ready empties waitingFor, and the room then sends buffer_complete, which
        // clears every buffering flag on both sides.
        guest.bufferReady(first.id)
        for (side in listOf(host, guest)) {
            side.until { it.waitingFor.isEmpty() && it.participants.none { p -> p.isBuffering } }
        }
    }

    @Test
    fun suggestions() = runBlocking {
        // The guest's raw client is kept so it can send suggest_track with the TrackInfo itself as
        // payload, since that is how the server decodes it.
        val guestClient = ListenTogetherClient(serverUrl)
        val (host, _) = hostWithGuest(guestClient)
        guestClient.send("suggest_track", first)
        val listed = host.until { it.suggestions.isNotEmpty() }.suggestions.single()
        // The suggestion carries the suggester's username and the track exactly as sent.
        assertEquals(Suggestion(listed.suggestionId, "Guest", first), listed)
        host.approveSuggestion(listed.suggestionId)
        host.until { it.suggestions.isEmpty() }

        guestClient.send("suggest_track", second)
        host.rejectSuggestion(host.until { it.suggestions.isNotEmpty() }.suggestions.single().suggestionId)
        host.until { it.suggestions.isEmpty() }

        host.autoApproveSuggestions = true
        guestClient.send("suggest_track", third)
        // An auto-approved suggestion leaves no trace in the session: ask the room until it shows.
        withTimeout(5_000) { while (host.state.value.queue != listOf(first, third)) host.requestSync().join() }
        assertTrue(host.state.value.suggestions.isEmpty())
    }

    @Test
    fun participantDropsAndReturns() = runBlocking {
        val (host, guest) = hostWithGuest()
        val code = guest.state.value.roomCode!!
        // The server marks the dropped guest as not connected but keeps it as a member.
        guest.disconnect()
        host.until { it.participants.any { p -> !p.isConnected } }
        guest.connect()
        guest.until { it.status is SessionStatus.Connected }
        // Rejoining under the same name while marked disconnected takes the returning-member path:
        // the server approves it at once and tells the others user_reconnected.
        guest.joinRoom(code, "Guest")
        guest.until { it.roomCode == code }
        host.until { it.participants.all { p -> p.isConnected } }
        Unit
    }

    @Test
    fun serverErrorsAndClearing() = runBlocking {
        val session = connected()
        session.joinRoom("nosuch", "Guest")
        val failed = session.until { it.errorMessage != null }
        // The error echoes the code upper-cased, so the session sent "NOSUCH".
        assertEquals("No room with code NOSUCH", failed.errorMessage)
        assertNull(failed.pendingRoomCode)
        session.clearError()
        assertNull(session.state.value.errorMessage)

        val (_, code) = hostWithRoom()
        session.joinRoom(code, "Guest")
        // This host does not auto-approve, so the guest stays pending until clearTransient drops
        // the pending code locally.
        session.until { it.pendingRoomCode == code }
        session.clearTransient()
        assertNull(session.state.value.pendingRoomCode)
    }
}
