/*
 * Builds the commit-size pane by counting commits into fixed bins of changed lines and reporting
 * the median and 90th-percentile size.
 */
package app.dashboard

import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.SizeBin

object CommitSizeBuilder {

    /**
     * Label with inclusive min and max bounds; the bins are contiguous, and sizes above 1000 fall
     * into a separate open-ended bin.
     */
    private val SIZE_BINS = listOf(
        Triple("0–10", 0, 10),
        Triple("11–50", 11, 50),
        Triple("51–200", 51, 200),
        Triple("201–500", 201, 500),
        Triple("501–1K", 501, 1000),
    )

    fun buildResponse(builder: DashboardBuilder): CodebaseCommitSizesResponse {
        // A commit's size is its lines added plus its lines removed.
        val sizes = builder.commits.map { it.added + it.removed }.sorted()
        val bins = SIZE_BINS.map { (label, minLines, maxLines) ->
            SizeBin(label, minLines, maxLines, sizes.count { it in minLines..maxLines })
        } + SizeBin("Over 1K", 1001, null, sizes.count { it > 1000 })

        return CodebaseCommitSizesResponse(
            coverage = builder.coverage,
            bins = bins,
            totalCommits = sizes.size,
            medianSize = percentile(sizes, 0.50),
            p90Size = percentile(sizes, 0.90),
        )
    }

    /**
     * Index is (size - 1) * p truncated, with no interpolation, so ten sizes at p 0.90 pick index
     * 8; an empty list gives 0.
     */
    private fun percentile(sorted: List<Int>, p: Double): Int =
        if (sorted.isEmpty()) 0 else sorted[((sorted.size - 1) * p).toInt()]
}
