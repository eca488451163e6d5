package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.Insight

/** A written headline together with its insights. */
data class WrittenInsights(
    val headline: String?,
    val insights: List<Insight>,
)
