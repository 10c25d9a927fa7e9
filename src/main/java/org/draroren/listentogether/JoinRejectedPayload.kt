package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Tells the asker that the host declined. */
@Serializable
data class JoinRejectedPayload(
    @ProtoNumber(1) val reason: String = "",
)
