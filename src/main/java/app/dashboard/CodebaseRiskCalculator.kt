package app.dashboard

import com.altatix.client.response.dashboard.AreaRisk
import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.codemap.CodeMap

/**
 * Knowledge-concentration view: per area (module), bus factor = minimum number
 * of people whose touches cover >= 50% of that area's touches; top quiet = the
 * area's top contributor hasn't committed in over 90 days.
 */
object CodebaseRiskCalculator {

    fun buildRisk(
        git: DashboardBuilder,
        people: DashboardBuilder,
        map: CodeMap,
    ): CodebaseRiskResponse {
        val lookup = CodeMapLookup.obtain(map)
        val moduleAuthors = HashMap<String, HashMap<String, Int>>()
        for (raw in git.commits) {
            val key = git.resolver.nameOf(raw)
            // A set, so a commit touching several files in one module adds one touch per module
            // for its author.
            val modules = HashSet<String>()
            for (f in raw.files) modules.add(lookup.moduleOf(f.pathNow))
            for (module in modules) {
                moduleAuthors.getOrPut(module) { HashMap() }.merge(key, 1, Int::plus)
            }
        }
        // last commit time per person id; a missing value falls back to the
        // person's most recent commit time below, else never (0).
        val personLast = people.persons.associate { p -> p.id to p.last }
        // Rows are sorted quiet areas first, then lowest bus factor, then most commits, then id.
        val rows = moduleAuthors.map { (module, authors) ->
            val total = authors.values.sum()
            val ordered = authors.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            var cumulative = 0
            var busFactor = 0
            for ((i, e) in ordered.withIndex()) {
                cumulative += e.value
                // Doubling avoids integer division in the 50% test. For example, touches 5, 3, 2
                // (total 10) give a bus factor of 1, since 5*2 >= 10. Cumulative ends at total, so
                // the loop always sets a value.
                if (cumulative * 2 >= total) {
                    busFactor = i + 1
                    break
                }
            }
            // Every module entry holds at least one author, so first() cannot throw; equal counts
            // go to the smaller key.
            val sole = ordered.first()
            val solePerson = sole.key
            val lastTouch = personLast[solePerson]
                ?: git.commitsByKey[solePerson]?.maxOfOrNull { it.time } ?: 0L
            AreaRisk(
                id = module,
                title = lookup.titleOf(module),
                owner = module.ifEmpty { null },
                commits = total,
                contributors = authors.size,
                busFactor = busFactor,
                soleContributor = git.resolver.displayName(solePerson),
                soleContributorId = solePerson,
                soleContributorPct = OwnershipCalculator.percent(sole.value, total),
                soleContributorLastCommit = lastTouch,
                // quiet for more than 90 days (in milliseconds)
                topQuiet = git.timestamp - lastTouch > 90L * 24 * 60 * 60 * 1000,
            )
        }.sortedWith(compareByDescending<AreaRisk> { it.topQuiet }
            .thenBy { it.busFactor }
            .thenByDescending { it.commits }
            .thenBy { it.id })
        return CodebaseRiskResponse(
            coverage = git.coverage,
            areas = rows,
            topQuietAreas = rows.count { it.topQuiet },
            quietThresholdDays = 90,
        )
    }
}
