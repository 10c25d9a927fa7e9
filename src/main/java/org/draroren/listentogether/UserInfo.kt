package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts messages that omit any field.
 */
@Serializable
data class UserInfo(
    @ElementAnnotation(1)
    val userId: String = "",
    @ElementAnnotation(2)
    val username: String = "",
    @ElementAnnotation(3)
    val isHost: Boolean = false,
    @ElementAnnotation(4)
    val isConnected: Boolean = false
)
