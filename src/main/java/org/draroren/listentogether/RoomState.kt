package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** A room's members and playback, as sent to a user who joins. */
@Serializable
data class RoomState(
    @ProtoNumber(1) val users: List<UserInfo> = emptyList(),
    @ProtoNumber(2) val queue: List<TrackInfo> = emptyList(),
    @ProtoNumber(3) val currentTrack: TrackInfo? = null,
    @ProtoNumber(4) val isPlaying: Boolean = false,
    @ProtoNumber(5) val positionMs: Long = 0L,
)
