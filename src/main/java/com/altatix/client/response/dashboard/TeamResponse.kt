package com.altatix.client.response.dashboard

/** The team card: each member's profile, module ownership, skills, overlaps and suggested moves. */
data class TeamResponse(
    val coverage: DashboardCoverage,
    val zone: String,
    val startDay: List<Long>,
    val members: List<TeamMember>,
    val totalPeople: Int,
    val modules: List<TeamArea>,
    val skills: List<TeamSkill>,
    val pairs: List<TeamPair>,
    val moves: List<TeamMove>,
)

/** One member's activity, commit sizes, work mix, hours and areas. */
data class TeamMember(
    val person: Person,
    val activity: List<Int>,
    val perDay: Double,
    val medianSize: Int,
    val small: Int,
    val workMix: List<TeamValue>,
    val tested: Int,
    val heatmap: List<List<Int>>,
    val busyDay: Int?,
    val busyHour: Int?,
    val weekend: Int,
    val afterHours: Int,
    val midnight: Int?,
    val timezones: Int,
    val modules: Int,
    val sole: Int,
    val top: Int,
    val focus: Int,
    val focusArea: String?,
)

/** One module's commits, bus factor, top author, and the listed members' commits in [by]. */
data class TeamArea(
    val id: String,
    val label: String,
    val path: String?,
    val commits: Int,
    val people: Int,
    val busFactor: Int,
    val top: String,
    val topName: String,
    val by: Map<String, Int>,
)

/** Two members and the files and areas they share. */
data class TeamPair(
    val a: String,
    val b: String,
    val sharedFiles: Int,
    val sharedAreas: Int,
)

/** One skill (language, field or layer) and each member's changed lines in it. */
data class TeamSkill(
    val kind: String,
    val id: String,
    val label: String,
    val lines: Map<String, Int>,
)

/** One labelled value; null when it is not judged. */
data class TeamValue(
    val id: String,
    val label: String,
    val value: Int?,
)

/** One suggested move, the people it names and the area it rests on. */
data class TeamMove(
    val kind: String,
    val title: String,
    val body: String,
    val people: List<String>,
    val areaId: String? = null,
    val areaLabel: String? = null,
    val areaPath: String? = null,
)
