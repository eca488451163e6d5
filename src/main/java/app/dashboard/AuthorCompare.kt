/*
 * Compares two authors by turning each one's history into a footprint over code-map modules,
 * matching modules by id to find shared areas, and counting current file paths that both touched.
 * compareAuthors drives the whole flow and calls buildSide once per author. buildSide takes scores
 * from the dashboard, written and reworked shares from the rework analyzer, and test share from
 * the work builder. The two nested comparators order shared areas by combined commits, largest
 * first, with id breaking ties.
 */
package app.dashboard

import com.altatix.client.response.dashboard.AuthorCompareResponse
import com.altatix.client.response.dashboard.CompareSide
import com.altatix.client.response.dashboard.SharedArea
import com.altatix.codemap.CodeMap

/** Builds a side-by-side comparison of two authors: shared areas, shared files, scores and rework. */
object AuthorCompare {

  fun compareAuthors(
    history: CodebaseHistory,
    codeMap: CodeMap,
    rework: ReworkAnalyzer,
    stats: AuthorDashboard,
    a: AuthorHistory,
    b: AuthorHistory,
  ): AuthorCompareResponse {
    val footprintA = AuthorFootprints.authorFootprint(a, codeMap)
    val footprintB = AuthorFootprints.authorFootprint(b, codeMap)
    // Indexes B's modules by id so each A module is matched with one lookup; with duplicate ids in
    // B, associateBy keeps the last.
    val side = footprintB.modules.associateBy { it.id }
    val shared =
      footprintA.modules.mapNotNull { m ->
        side[m.id]?.let { SharedArea(m.id, m.label, m.path, m.commits, it.commits, m.areaCommits) }
      }
    // Sorting gives a stable result: areas with 5+3 commits come before 2+2, and equal totals fall
    // back to id order.
    val overlapping =
      shared.sortedWith(AreaTiebreakComparator(AreaSizeComparator()))
    // Both sets hold current paths, so a renamed file counts once; A touching {x, y} and B
    // touching {y, z} gives a count of 1.
    val containedB = b.commits.flatMapTo(HashSet()) { it.files.map { f -> f.pathNow } }
    val fileOverlap = a.commits.flatMapTo(HashSet()) { it.files.map { f -> f.pathNow } }.count { it in containedB }
    return AuthorCompareResponse(
      coverage = history.coverage,
      a = buildSide(a, codeMap, rework, stats, footprintA.soleAreas, footprintA.topAreas),
      b = buildSide(b, codeMap, rework, stats, footprintB.soleAreas, footprintB.topAreas),
      sharedFiles = fileOverlap,
      sharedAreas = overlapping,
    )
  }

  private fun buildSide(
    author: AuthorHistory,
    codeMap: CodeMap,
    rework: ReworkAnalyzer,
    stats: AuthorDashboard,
    soleAreaCount: Int,
    topAreaCount: Int,
  ): CompareSide {
    val score = stats.buildResponse(author)
    val craft = rework.buildAuthorResponse(author)
    val work = AuthorWorkBuilder.buildAuthorWork(author, codeMap)
    return CompareSide(
      author = author.author,
      overall = score.overall,
      scores = score.scores,
      written = craft.written,
      reworkedShare = craft.reworkedShare,
      testShare = work.testShare,
      soleAreas = soleAreaCount,
      topAreas = topAreaCount,
      aiShare = craft.aiShare,
    )
  }

  class AreaSizeComparator:Comparator<SharedArea> {
    override fun compare(x: SharedArea, y: SharedArea): Int {
      // The arguments are swapped (y before x) so larger left+right totals sort first.
      return compareValues(y.left + y.right, x.left + x.right)
    }
  }

  class AreaTiebreakComparator(private val cr: Comparator<SharedArea>): Comparator<SharedArea> {
    override fun compare(x: SharedArea, y: SharedArea): Int {
      // A zero from the wrapped comparator falls through to ascending id order.
      return  cr.compare(x,y).takeIf { it != 0 } ?: compareValues(x.id, y.id)
    }
  }
}
