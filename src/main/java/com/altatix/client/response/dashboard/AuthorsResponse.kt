package com.altatix.client.response.dashboard

/** The author picker: matching persons, the local user's key, and the counts left out. */
data class AuthorsResponse(
    val coverage: DashboardCoverage,
    val you: String?,
    val authors: List<Person>,
    val more: Int,
    val total: Int,
)
