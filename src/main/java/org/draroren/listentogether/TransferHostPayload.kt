package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * A missing newHostId decodes as an empty string rather than failing.
 */
@Serializable
data class TransferHostPayload(
    @ElementAnnotation(1) val newHostId: String = ""
)
