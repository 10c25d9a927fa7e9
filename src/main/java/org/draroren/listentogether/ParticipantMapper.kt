/*
 * Copies a UserInfo field for field into a Participant; isBuffering keeps its default of false.
 */
package org.draroren.listentogether

/** Turns the server's UserInfo into the session's Participant. */
object ParticipantMapper {
    fun toParticipant(user: UserInfo): Participant = Participant(
        userId = user.userId,
        username = user.username,
        isHost = user.isHost,
        isConnected = user.isConnected,
    )
}
