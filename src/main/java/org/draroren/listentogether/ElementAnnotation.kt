package org.draroren.listentogether

import kotlinx.serialization.protobuf.ProtoNumber

/** The protobuf field tag, under the name some payload files use for it. */
typealias ElementAnnotation = ProtoNumber
