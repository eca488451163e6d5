package com.altatix.client.response.dashboard

/** The collaborators card: who else changed the author's files. */
data class AuthorCollaboratorsResponse(
    val coverage: DashboardCoverage,
    val author: Person,
    val people: List<Collaborator>,
    val more: Int,
    val aloneFiles: Int,
    val files: Int,
)

/** One co-author: files shared with the author, their commits there, and their main area. */
data class Collaborator(
    val id: String,
    val name: String,
    val sharedFiles: Int,
    val commits: Int,
    val area: String,
    val areaId: String,
)
