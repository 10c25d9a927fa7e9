/*
 * Protobuf payload naming the member who joined, by id and username.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class UserJoinedPayload(
    @ProtoNumber(1)
    val userId: String = "",
    @ProtoNumber(2)
    val username: String = ""
)
