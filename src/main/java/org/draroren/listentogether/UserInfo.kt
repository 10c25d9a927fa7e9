/*
 * Carries one member's identity and host/connection flags for protobuf encoding.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Absent protobuf fields decode to these defaults.
 */
@Serializable
data class UserInfo(
    @ProtoNumber(1)
    val userId: String = "",
    @ProtoNumber(2)
    val username: String = "",
    @ProtoNumber(3)
    val isHost: Boolean = false,
    @ProtoNumber(4)
    val isConnected: Boolean = false
)
