package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Defaults let a message lacking roomCode, userId or sessionToken still decode.
 */
@Serializable
data class RoomCreatedPayload(
    @ElementAnnotation(1) val roomCode: String = "",
    @ElementAnnotation(2) val userId: String = "",
    @ElementAnnotation(3) val sessionToken: String = ""
)
