package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Tells the host that a guest suggested a track. */
@Serializable
data class SuggestionReceivedPayload(
    @ProtoNumber(1) val suggestionId: String = "",
    @ProtoNumber(2) val fromUsername: String = "",
    @ProtoNumber(3) val trackInfo: TrackInfo? = null,
)
