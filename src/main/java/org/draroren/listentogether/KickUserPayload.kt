package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Asks the server to remove a user from the room. */
@Serializable
data class KickUserPayload(
    @ProtoNumber(1) val userId: String = "",
)
