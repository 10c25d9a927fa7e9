/*
 * Writes each error as one "E/tag: message" line on standard error.
 */
package com.maxrave.common.logging

/** The program's logging helper: one line a message on standard error. */
object Logger {
    fun e(tag: String, message: String) = System.err.println("E/$tag: $message")
}
