package com.altatix.dashboard.agents

/**
 * A session's facts paired with its stamp.
 */
data class StampedFacts(val stamp: String, val facts: SessionFacts)
