package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Tells the room who its host now is. */
@Serializable
data class HostChangedPayload(
    @ProtoNumber(1) val newHostId: String = "",
)
