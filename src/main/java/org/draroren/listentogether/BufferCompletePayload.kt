package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Reports that a track has finished buffering */
@Serializable
data class BufferCompletePayload(@ProtoNumber(1) val trackId: String = "")
