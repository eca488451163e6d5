/*
 * Calls block on the current thread and returns its result directly.
 */
package com.altatix.dashboard

internal fun <T> runOffloaded(block: () -> T): T = block()
