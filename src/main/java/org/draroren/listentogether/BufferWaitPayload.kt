package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** The users the room still waits for while they buffer a track. */
@Serializable
data class BufferWaitPayload(
    @ProtoNumber(1) val waitingFor: List<String> = emptyList(),
)
