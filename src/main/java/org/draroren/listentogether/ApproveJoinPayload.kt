/*
 * Wraps one user id as protobuf field 1, which defaults when absent from the message.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ApproveJoinPayload(@ProtoNumber(1) val userId: String = "")
