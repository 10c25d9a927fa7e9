/*
 * Wraps one track id as protobuf field 1, which defaults when absent from the message.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class BufferReadyPayload(@ProtoNumber(1) val trackId: String = "")
