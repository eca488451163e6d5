/*
 * Mutable tally of turns and corrections plus a per-instance list of Long-String pairs.
 */
package app.dashboard

internal class TurnsCorrectionState(
    var turns: Int = 0,
    var corrected: Int = 0,
    val pairs: MutableList<Pair<Long, String>> = mutableListOf()
)
