package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * A missing id or name decodes to an empty string, never null.
 */
@Serializable
data class UserJoinedPayload(
    @ElementAnnotation(1)
    val userId: String = "",
    @ElementAnnotation(2)
    val username: String = ""
)
