/*
 * Both extensions return the receiver, or the block's result when the receiver is null.
 */
package com.fenletor.webappkit

fun <T> T.guard(block: T.() -> T): T = if (this == null) block() else this

fun <T> T.ifNull(block: T.() -> T): T = if (this == null) block() else this
