package com.altatix.client.response.dashboard

/** The areas card: file and line changes per module and per layer path. */
data class CodebaseAreasResponse(
    val coverage: DashboardCoverage,
    val areas: List<AreaChange>,
    val layers: List<AreaChange>,
)

/** One area's changed files (created, modified, deleted), commits and line totals. */
data class AreaChange(
    val id: String,
    val name: String?,
    val path: String?,
    val commits: Int,
    val createdFiles: Int,
    val modifiedFiles: Int,
    val deletedFiles: Int,
    val added: Int,
    val removed: Int,
)
