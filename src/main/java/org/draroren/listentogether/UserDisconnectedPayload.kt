package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Either field may be absent; it then decodes as an empty string.
 */
@Serializable
data class UserDisconnectedPayload(
    @ElementAnnotation(1) val userId: String = "",
    @ElementAnnotation(2) val username: String = ""
)
