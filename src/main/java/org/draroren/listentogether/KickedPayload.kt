package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Tells a user that it was removed from the room. */
@Serializable
data class KickedPayload(
    @ProtoNumber(1) val reason: String? = null,
)
