/*
 * Wraps one suggestion id as protobuf field 1, which defaults when absent from the message.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ApproveSuggestionPayload(@ProtoNumber(1) val suggestionId: String = "")
