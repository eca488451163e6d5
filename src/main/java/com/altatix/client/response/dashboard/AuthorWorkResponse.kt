package com.altatix.client.response.dashboard

/** The author work card: kinds of files, languages, expertise areas and the test habit. */
data class AuthorWorkResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val kinds: List<WorkKind>,
    val newFiles: Int,
    val changedFiles: Int,
    val deletedFiles: Int,
    val codeCommits: Int,
    val withTests: Int,
    val testShare: Int,
    val teamTestShare: Int,
    val languages: List<WorkKind>,
    val areas: List<ExpertiseArea>,
)

/** One kind of file (or language): files, lines and share of the author's churn. */
data class WorkKind(
    val id: String,
    val label: String,
    val files: Int,
    val added: Int,
    val removed: Int,
    val share: Int,
)

/** One path-pattern area the author works in, with its three most-changed paths. */
data class ExpertiseArea(
    val id: String,
    val label: String,
    val files: Int,
    val added: Int,
    val removed: Int,
    val sharePercent: Int,
    val description: String,
    val topPaths: List<String>,
)
