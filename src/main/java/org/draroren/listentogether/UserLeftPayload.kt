package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Same shape as UserJoinedPayload; missing fields decode to defaults instead of failing.
 */
@Serializable
data class UserLeftPayload(
    @ElementAnnotation(1)
    val userId: String = "",
    @ElementAnnotation(2)
    val username: String = ""
)
