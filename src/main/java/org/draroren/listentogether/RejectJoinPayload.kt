package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a payload missing either still decodes.
 */
@Serializable
data class RejectJoinPayload(
    @ElementAnnotation(1) val userId: String = "",
    @ElementAnnotation(2) val reason: String = ""
)
