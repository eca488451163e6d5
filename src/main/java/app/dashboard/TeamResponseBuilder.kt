/*
 * Assembles a team dashboard response from the builder's commit list, the code map and the chosen
 * people. A first pass over all commits tallies per-module commit counts by author. A per-person
 * pass then fills the day buckets, the work mix, the timing figures and a skills map that is
 * shared across people, and records each person's files and modules. The module table, the
 * pairwise overlaps and the sorted skills are then derived from those maps. All of these feed the
 * move planner at the end.
 */
package app.dashboard

import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamArea
import com.altatix.client.response.dashboard.TeamMember
import com.altatix.client.response.dashboard.TeamPair
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamSkill
import com.altatix.client.response.dashboard.TeamValue
import com.altatix.codemap.CodeMap
import java.time.LocalDate
import java.util.Locale

/**
 * Builds the team payload: each person's own profile stats plus team-wide module
 * ownership, pairwise overlaps and skills.
 */
object TeamResponseBuilder {
  /**
   * Every map filled here is local to one call, so repeated calls share no state apart from what
   * the helper objects keep.
   */
  fun buildTeamResponse(dashboardBuilder: DashboardBuilder, codeMap: CodeMap, persons: List<Person>): TeamResponse {
    val codeMapData = CodeMapLookup.obtain(codeMap)
    val dateRange = DateRange(dashboardBuilder)
    val dayLabels = dateRange.buckets
    // Maps each bucket's start date to its position, so a commit's day can be placed in O(1) once
    // it is snapped to its bucket start.
    val dayIndex = dayLabels.withIndex().associate { (index, day) -> day to index }
    val memberIds = persons.mapTo(LinkedHashSet()) { it.id }

    // Commits per author in each module.
    val editorsByModule = HashMap<String, HashMap<String, Int>>()
    // Memoizes path-to-module lookups, since the same paths recur across many commits.
    val moduleCache = HashMap<String, String>()
    for (commit in dashboardBuilder.commits) {
      val authorId = dashboardBuilder.resolver.nameOf(commit)
      // A set, so a commit that touches three files in one module adds only one to that module's
      // count for the author.
      val touchedModules = commit.files.mapTo(HashSet()) { moduleCache.getOrPut(it.pathNow) { codeMapData.moduleOf(it.pathNow) } }
      for (module in touchedModules) {
        editorsByModule.getOrPut(module) { HashMap() }.merge(authorId, 1, Int::plus)
      }
    }

    // Keyed by (kind, id) and shared by every person, so each skill ends up with changed-line
    // counts for the whole team.
    val skills = LinkedHashMap<Pair<String, String>, SkillAccumulator>()

    val filesTouchedBy = HashMap<String, Set<String>>()
    val modulesTouchedBy = HashMap<String, Set<String>>()

    val profiles = ArrayList<TeamMember>(persons.size)
    for (person in persons) {
      val history = AuthorHistory(dashboardBuilder, person)
      val commits = history.commits

      val daily = IntArray(dayLabels.size)
      val categories = HashMap<String, Int>()
      val sizes = ArrayList<Int>(commits.size)
      val activeDates = HashSet<LocalDate>()
      val touchedFiles = HashSet<String>()
      var codeCommits = 0
      var testedCodeCommits = 0
      for (commit in commits) {
        val day = dashboardBuilder.dateOf(commit.time)
        activeDates.add(day)
        // Commits whose bucket start is not among the labels are counted everywhere else but left
        // out of the daily series.
        dayIndex[dateRange.startOf(day)]?.let { daily[it]++ }
        val kind = WorkMixBuilder.classifyCommit(commit, codeMapData)
        categories.merge(kind, 1, Int::plus)
        sizes.add(commit.files.sumOf { it.added + it.removed })

        // Count the author's changed lines per language, field and layer.
        val commitCategories = HashSet<String>()
        for (change in commit.files) {
          val path = change.pathNow
          touchedFiles.add(path)
          val category = codeMapData.categoryOf(path)
          commitCategories.add(category)
          val lines = change.added + change.removed
          // Language skills come only from code and test files; field and layer skills count every
          // changed file.
          if (category == "code" || category == "test") {
            val language = codeMap.files[path]?.language
            if (language != null)
              skillBucket("language", language, language.replaceFirstChar { it.uppercase(Locale.ROOT) }, skills).addCount(person.id, lines)
          }
          val area = PathClassifier.classify(path, codeMapData)
          skillBucket("field", area.name, area.label, skills).addCount(person.id, lines)
          val module = codeMapData.pathOf(path)
          skillBucket("layer", module, codeMapData.layerNameOf(module), skills).addCount(person.id, lines)
        }
        // A code commit counts as tested only when the same commit also changed a test file.
        if ("code" in commitCategories) {
          codeCommits++
          if ("test" in commitCategories) testedCodeCommits++
        }
      }
      // Every person gets an entry here and in modulesTouchedBy, which is what lets the pair loop
      // use getValue.
      filesTouchedBy[person.id] = touchedFiles

      val timing = CommitHeatmap.fromCommits(commits)

      // Modules this person has touched, for the pairwise overlap below.
      val footprint = AuthorFootprints.authorFootprint(history, codeMap)
      modulesTouchedBy[person.id] = footprint.modules.mapTo(HashSet()) { it.id }

      // perDay rounds to one decimal, so 7 commits over 3 active days gives round(23.33) / 10 =
      // 2.3. The small share counts commits of at most 400 changed lines, and focus is the share
      // of the first footprint module.
      profiles.add(
        TeamMember(
          person = person,
          activity = daily.toList(),
          perDay = if (activeDates.isEmpty()) 0.0 else Math.round(10.0 * commits.size / activeDates.size) / 10.0,
          medianSize = median(sizes),
          small = OwnershipCalculator.percent(sizes.count { it <= 400 }, sizes.size),
          workMix = WorkMixBuilder.CATEGORY_HEADINGS.map { (id, label) ->
            TeamValue(id, label, OwnershipCalculator.percent(categories[id] ?: 0, commits.size))
          },
          tested = OwnershipCalculator.percent(testedCodeCommits, codeCommits),
          heatmap = timing.heatmap,
          busyDay = timing.busiestDay,
          busyHour = timing.busiestHour,
          weekend = timing.weekendPercent,
          afterHours = OwnershipCalculator.percent(countOffHourCommits(timing.heatmap), commits.size),
          midnight = medianHour(timing.heatmap),
          timezones = timing.timezoneCount,
          modules = footprint.modules.size,
          sole = footprint.soleAreas,
          top = footprint.topAreas,
          focus = OwnershipCalculator.percent(footprint.modules.firstOrNull()?.commits ?: 0, commits.size),
          focusArea = footprint.modules.firstOrNull()?.label,
        )
      )
    }

    // Team-wide ownership per module: total commits, how many authors cover half of
    // them, and the author with the most commits.
    val rawModules = ArrayList<TeamArea>()
    for ((module, all) in editorsByModule) {
      // Keeps only member authors for the per-person breakdown. Total, people, bus factor and top
      // author below are still computed over all authors, who may include non-members.
      val team = all.filterKeys { it in memberIds }
      // Modules with no member commits are left out of the table.
      if (team.isEmpty()) continue
      val total = all.values.sum()
      // Sorted by commit count descending, with ties broken by author id, so the result is the
      // same on every run.
      val ranked = all.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
      var topCount = 0
      var covered = 0
      for ((index, entry) in ranked.withIndex()) {
        covered += entry.value
        // The smallest number of top authors covering at least half the commits. With counts 5, 3
        // and 2 (total 10), the first author already gives 5 * 2 >= 10, so busFactor is 1.
        if (covered * 2 >= total) {
          topCount = index + 1
          break
        }
      }
      val topAuthor = ranked.first().key
      rawModules.add(
        TeamArea(
          id = module,
          label = codeMapData.titleOf(module),
          path = module.ifEmpty { null },
          commits = total,
          people = all.size,
          busFactor = topCount,
          top = topAuthor,
          topName = dashboardBuilder.resolver.displayName(topAuthor),
          by = team,
        )
      )
    }
    // Ordered first by member commits, then by all commits, then by id.
    val modules = rawModules.sortedWith(
      compareByDescending<TeamArea> { it.by.values.sum() }.thenByDescending { it.commits }.thenBy { it.id }
    )

    // Shared territory: how much each pair of people's areas and files overlap.
    val pairs = ArrayList<TeamPair>()
    // Visits each unordered pair once (i < j). Pairs with no shared file and no shared module are
    // dropped.
    for (i in persons.indices) for (j in i + 1 until persons.size) {
      val p = persons[i].id
      val q = persons[j].id
      // Counts p's files that q also touched. Shared modules are counted the same way from the
      // footprint module ids.
      val sharedFiles = filesTouchedBy.getValue(p).count { it in filesTouchedBy.getValue(q) }
      val sharedAreas = modulesTouchedBy.getValue(p).count { it in modulesTouchedBy.getValue(q) }
      if (sharedFiles != 0 || sharedAreas != 0)
        pairs.add(TeamPair(a = p, b = q, sharedFiles = sharedFiles, sharedAreas = sharedAreas))
    }
    val sortedPairs = pairs.sortedWith(
      compareByDescending<TeamPair> { it.sharedFiles }.thenByDescending { it.sharedAreas }.thenBy { it.a }.thenBy { it.b }
    )

    // Skills ordered by kind, then by total changed lines, then by id.
    val allSkills = skills.values
      .map { TeamSkill(it.kind, it.id, it.label, it.lines) }
      .sortedWith(compareBy<TeamSkill> { kinds.indexOf(it.kind) }.thenByDescending { it.lines.values.sum() }.thenBy { it.id })
    // totalPeople comes from the builder's full person list, not from the persons argument.
    return TeamResponse(
      coverage = dashboardBuilder.coverage,
      zone = dashboardBuilder.zone.id,
      startDay = dayLabels.map(dateRange::toEpochMillis),
      members = profiles,
      totalPeople = dashboardBuilder.persons.size,
      modules = modules,
      skills = allSkills,
      pairs = sortedPairs,
      moves = TeamMovePlanner.plan(profiles, modules, allSkills, dominantLanguages(dashboardBuilder, codeMapData, codeMap, modules.mapTo(HashSet()) { it.id })),
    )
  }

  /**
   * The label from the first call for a (kind, id) key is kept; later labels are ignored.
   */
  private fun skillBucket(kind: String,
                          id: String,
                          label: String,
                          skills: LinkedHashMap<Pair<String, String>, SkillAccumulator>): SkillAccumulator =
    skills.getOrPut(kind to id) { SkillAccumulator(kind, id, label) }

  /** The language with the most changed lines in each of the given modules. */
  private fun dominantLanguages(dashboardBuilder: DashboardBuilder,
                                codeMapData: CodeMapLookup,
                                codeMap: CodeMap,
                                moduleIds: Set<String>): Map<String, String> {
    // Scans every commit again, summing added plus removed lines per language, but only for files
    // whose module is in moduleIds and whose code map entry has a language.
    val linesByModule = HashMap<String, HashMap<String, Int>>()
    for (commit in dashboardBuilder.commits) {
      for (change in commit.files) {
        val moduleId = codeMapData.moduleOf(change.pathNow)
        if (moduleId !in moduleIds) continue
        val language = codeMap.files[change.pathNow]?.language ?: continue
        linesByModule.getOrPut(moduleId) { HashMap() }.merge(language, change.added + change.removed, Int::plus)
      }
    }
    // Picks the language with the most lines, with ties going to the alphabetically first name.
    return linesByModule.mapValues { (_, byLanguage) ->
      byLanguage.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).first().key
    }
  }

  /**
   * The position in this list sets the primary order of the skills list.
   */
  private val kinds =
    listOf("language", "field", "layer")

  /** Changed lines per person for one skill (a language, field or layer). */
  private class SkillAccumulator(val kind: String,
                                 val id: String,
                                 val label: String,
                                 val lines: LinkedHashMap<String, Int> = LinkedHashMap()) {
    // Adds to the person's running total, or starts it at count.
    fun addCount(personId: String, count: Int) { lines.merge(personId, count, Int::plus) }
  }

  /**
   * For an even count this takes the upper middle value, so [1, 3, 5, 7] gives index 2, which is
   * 5.
   */
  private fun median(values: List<Int>): Int = if (values.isEmpty()) 0 else values.sorted()[values.size / 2]

  /** The hour of day by which half of all commits in the grid have landed, or null when there are none. */
  private fun medianHour(grid: List<List<Int>>): Int? {
    // Rows are summed column by column, so each row must have at least 24 hour entries.
    val perHour = (0 until 24).map { hour -> grid.sumOf { it[hour] } }
    val total = perHour.sum()
    if (total == 0) return null
    var seen = 0
    for ((hour, count) in perHour.withIndex()) {
      seen += count
      // With 2 commits at hour 9 and 2 at hour 14, seen reaches 2 at hour 9, and 2 * 2 >= 4, so 9
      // is returned.
      if (seen * 2 >= total) return hour
    }
    return -1
  }

  /** Commits outside 08:00–18:59 on the first five days of the grid. */
  private fun countOffHourCommits(grid: List<List<Int>>): Int =
    (0 until 5).sumOf { day -> grid[day].withIndex().sumOf { (hour, count) -> if (hour in 8..18) 0 else count } }
}
