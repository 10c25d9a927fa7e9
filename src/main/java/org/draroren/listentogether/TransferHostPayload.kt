/*
 * Protobuf message carrying a single newHostId string as wire field 1.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class TransferHostPayload(
    @ProtoNumber(1) val newHostId: String = ""
)
