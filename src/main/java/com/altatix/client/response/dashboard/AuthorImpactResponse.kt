package com.altatix.client.response.dashboard

/** The author impact card: the author's code files ranked, with reach and hot-spot counts. */
data class AuthorImpactResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val spots: List<AuthorSpot>,
    val more: Int,
    val files: Int,
    val reach: Int,
    val soleFiles: Int,
    val hotSpots: Int,
    val hotSpotsOf: Int,
)

/** One code file the author changed: their changes against everyone's, and whether only they did. */
data class AuthorSpot(
    val path: String,
    val score: Long,
    val changes: Int,
    val allChanges: Int,
    val share: Int,
    val fanIn: Int,
    val lines: Int,
    val added: Int,
    val removed: Int,
    val sole: Boolean,
    val lastChange: Long,
    val module: String,
    val mapPath: String,
)
