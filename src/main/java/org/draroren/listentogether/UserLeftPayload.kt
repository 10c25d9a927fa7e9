/*
 * Protobuf payload naming the member who left, by id and username.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class UserLeftPayload(
    @ProtoNumber(1)
    val userId: String = "",
    @ProtoNumber(2)
    val username: String = ""
)
