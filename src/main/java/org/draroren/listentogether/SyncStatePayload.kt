package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** The room's playback, answering a sync request. */
@Serializable
data class SyncStatePayload(
    @ProtoNumber(1) val currentTrack: TrackInfo? = null,
    @ProtoNumber(2) val isPlaying: Boolean = false,
    @ProtoNumber(3) val positionMs: Long = 0L,
    @ProtoNumber(4) val queue: List<TrackInfo> = emptyList(),
)
