package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * With defaults, decoding does not fail when suggestionId or reason is absent.
 */
@Serializable
data class RejectSuggestionPayload(
    @ElementAnnotation(1) val suggestionId: String = "",
    @ElementAnnotation(2) val reason: String = ""
)
