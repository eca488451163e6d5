/*
 * Carries one commit as GitHistoryCache reads it, with its per-file line counts summed into
 * totals.
 */
package com.altatix.git.history

/**
 * One commit of a counted history. [time] is the commit time and [authored] the author time, both
 * in epoch ms; [offsetMinutes] is the author's zone offset. [footer] holds the trailer lines
 * ("Co-authored-by: …") and [bodyLines] the non-blank message lines between subject and trailers.
 * [mainline] marks commits on the first-parent chain from the head. A merge carries no files.
 */
data class GitCommit(
    val sha: String,
    val parents: List<String>,
    val subject: String,
    val footer: List<String>,
    val bodyLines: Int,
    val author: String,
    val email: String,
    val time: Long,
    val authored: Long,
    val offsetMinutes: Int,
    val files: List<GitFileChange>,
    val mainline: Boolean,
) {
    /**
     * Summed at construction; copy runs the constructor again, so a copy with new files gets new
     * totals, and a merge, having no files, totals 0 and 0.
     */
    val added: Int = files.sumOf { it.added }
    val removed: Int = files.sumOf { it.removed }

    /** More than one parent. */
    val merge: Boolean get() = parents.size > 1
}
