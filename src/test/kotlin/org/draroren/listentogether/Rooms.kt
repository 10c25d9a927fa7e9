/*
 * Helpers shared by the tests: one server for the whole JVM, started lazily on a free port, plus
 * functions that build connected sessions, rooms and a host with a guest, each waiting until the
 * state shows the step is done.
 */
package org.draroren.listentogether

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** The stand-in server, started once in this JVM on a free port. */
val serverUrl by lazy { "ws://localhost:${startListenTogetherServer(0)}/ws" }

/**
 * Suspends until a state passes check; otherwise it throws TimeoutCancellationException after five
 * seconds.
 */
suspend fun ListenTogetherSession.until(check: (SessionState) -> Boolean): SessionState =
    withTimeout(5_000) { state.first(check) }

suspend fun connected(client: ListenTogetherClient = ListenTogetherClient(serverUrl)) =
    ListenTogetherSession(client).apply {
        connect()
        until { it.status is SessionStatus.Connected }
    }

suspend fun hostWithRoom(name: String = "Host"): Pair<ListenTogetherSession, String> {
    val host = connected()
    host.createRoom(name)
    // Returns the host together with the code from its first state that has a room.
    return host to host.until { it.roomCode != null }.roomCode!!
}

/** A host (auto-approving joins) and one guest in its room, both seeing two participants. */
suspend fun hostWithGuest(
    guestClient: ListenTogetherClient = ListenTogetherClient(serverUrl),
): Pair<ListenTogetherSession, ListenTogetherSession> {
    val (host, code) = hostWithRoom()
    host.autoApproveJoins = true
    val guest = connected(guestClient)
    guest.joinRoom(code, "Guest")
    // Both sides wait to see two participants, so each test starts from a settled room.
    guest.until { it.roomCode == code && it.participants.size == 2 }
    host.until { it.participants.size == 2 }
    return host to guest
}

/**
 * The !! throws if the session has no user id yet, that is, before it has joined or created a
 * room.
 */
val ListenTogetherSession.id get() = state.value.userId!!
