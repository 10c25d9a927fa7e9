package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Asks the server for a new room with the sender as its host. */
@Serializable
data class CreateRoomPayload(
    @ProtoNumber(1) val username: String = "",
)
