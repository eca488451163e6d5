/*
 * The contract each log reader keeps: one line in, zero or more reads out.
 */
package com.altatix.agentreplay.reader

/** Reads one session log, a JSON line at a time; an instance serves one log, since it keeps what earlier lines said. */
fun interface ReplaySource {
    fun read(line: String): Iterable<ReplayRead>
}
