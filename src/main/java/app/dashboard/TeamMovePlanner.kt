package app.dashboard

import com.altatix.client.response.dashboard.TeamArea
import com.altatix.client.response.dashboard.TeamMember
import com.altatix.client.response.dashboard.TeamMove
import com.altatix.client.response.dashboard.TeamSkill

/**
 * Proposes team moves from single-coverage areas, shared areas, commit shares and
 * focus. One rule per pattern, and each suggestion names the people and area it rests on.
 */
object TeamMovePlanner {

  fun plan(
    members: List<TeamMember>,
    areas: List<TeamArea>,
    languageBreakdown: List<TeamSkill>,
    labels: Map<String, String>, // areaId -> language id
  ): List<TeamMove> {
    // With no members, no moves are made, even for areas.
    if (members.isEmpty()) return emptyList()
    val names = members.associate { it.person.id to it.person.name }
    val moves = mutableListOf<TeamMove>()

    // 1. Single coverage: one person's commits carry the module.
    for (area in areas) {
      // Needs at least 3 commits, with exactly one person in the counts and a bus factor of 1.
      if (area.commits < 3 || area.by.size != 1 || area.busFactor != 1) continue
      val owner = area.top
      // Skipping here means getValue below always finds the owner.
      if (owner !in area.by) continue // top has no entry in the per-person counts
      val langId = labels[area.id]
      val skill = langId?.let { id ->
        languageBreakdown.firstOrNull { it.kind == "language" && it.id == id }
      }
      // The person other than the owner with the most lines in the area's language. This is null
      // when the area has no label, no language matches, or nobody else has lines.
      val fallback = skill?.lines?.entries
        ?.filter { it.key != owner && it.value > 0 }
        ?.maxByOrNull { it.value }
        ?.key
      val name = names[owner] ?: area.topName
      val body = buildString {
        append("Only $name of those compared changed ${area.label} in this range ")
        append("(${area.by.getValue(owner)} of its ${area.commits} commits).")
        if (fallback != null) {
          append(" ${names[fallback]} writes the most ${skill?.label} ")
          append("of the rest, the language of most of its changes.")
        }
      }
      moves += TeamMove(
        kind = "cover",
        title = "Pair someone on ${area.label}",
        body = body,
        people = listOfNotNull(owner, fallback),
        areaId = area.id,
        areaLabel = area.label,
        areaPath = area.path,
      )
    }

    // 2. Overlap: several people each carry a real share of one module.
    for (area in areas) {
      if (area.commits < 6) continue
      // The check uses integer arithmetic for "at least 30%". For example, 3 of 10 commits
      // qualifies because 300 >= 300.
      val sharers = area.by.entries
        .filter { 100 * it.value >= 30 * area.commits }
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value })
      if (sharers.size < 2) continue
      val shares = sharers.joinToString(" and ") { "${names[it.key]} (${it.value})" }
      moves += TeamMove(
        kind = "overlap",
        title = "${sharers.size} people carry ${area.label}",
        body = "$shares each made 30% or more of its ${area.commits} commits. " +
          "One could move where fewer people know the code.",
        people = sharers.map { it.key },
        areaId = area.id,
        areaLabel = area.label,
        areaPath = area.path,
      )
    }

    // 3. Concentration: one member carries clearly more commits than most.
    if (members.size >= 3) {
      val counts = members.map { it.person.commits }.sorted()
      // With an even size this takes the upper middle value: for [2, 4, 6, 8] it is 6.
      val median = counts[counts.size / 2]
      // Without median > 0, a zero median would flag every member, since any count is >= 0. With a
      // median of 5, members with 10 or more commits are flagged.
      for (member in members.filter { median > 0 && it.person.commits >= 2 * median }) {
        moves += TeamMove(
          kind = "load",
          title = "${member.person.name} carries a large share",
          body = "${member.person.commits} commits against a median of $median among " +
            "those compared, in ${member.modules} modules (${member.sole} only they changed).",
          people = listOf(member.person.id),
        )
      }
    }

    // 4. Spread: commits touch many modules and the busiest holds under a quarter of them.
    for (member in members.filter { it.modules >= 6 && it.focus < 25 }) {
      moves += TeamMove(
        kind = "spread",
        title = "${member.person.name} is spread thin",
        body = "Their commits touch ${member.modules} modules and the busiest, " +
          "${member.focusArea}, has only ${member.focus}% of them: " +
          "a lot of switching between areas.",
        people = listOf(member.person.id),
      )
    }

    return moves
  }
}
