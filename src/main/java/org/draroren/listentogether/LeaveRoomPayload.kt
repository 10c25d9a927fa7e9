package org.draroren.listentogether

import kotlinx.serialization.Serializable

/** Tells the server that the sender leaves its room; it has no fields. */
@Serializable
class LeaveRoomPayload
