package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Tells the room that a dropped user is back. */
@Serializable
data class UserReconnectedPayload(
    @ProtoNumber(1) val userId: String = "",
)
