package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing fields; absent ones become empty
 * strings or zero.
 */
@Serializable
data class TrackInfo(
    @ElementAnnotation(1) val id: String = "",
    @ElementAnnotation(2) val title: String = "",
    @ElementAnnotation(3) val artist: String = "",
    @ElementAnnotation(4) val album: String = "",
    @ElementAnnotation(5) val duration: Long = 0L,
    @ElementAnnotation(6) val thumbnail: String = "",
    @ElementAnnotation(7) val suggestedBy: String = ""
)
