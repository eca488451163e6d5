/*
 * Holds a code map's import links and groups them once, by imported file, so a lookup by path
 * returns that file's importers without scanning every link.
 */
package com.altatix.codemap

/** The file [from] imports the file [to]. */
data class Link(val from: String, val to: String)

/** Every link of a code map; indexed by path, it gives the links into that file. */
class Links(private val all: List<Link>) : Iterable<Link> {
    private val byTarget: Map<String, List<Link>> = all.groupBy { it.to }

    override fun iterator(): Iterator<Link> = all.iterator()

    /** The links of the files that import [to]; null when none does. */
    operator fun get(to: String): List<Link>? = byTarget[to]
}
