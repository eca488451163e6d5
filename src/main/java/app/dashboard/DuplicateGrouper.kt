package app.dashboard

/**
 * Groups near-duplicate items using Jaccard similarity over lowercased,
 * whitespace-tokenised word shingles. Two items are merged via union-find
 * when their similarity is at least 0.5.
 *
 * Only items sharing a token are compared; tokens shared by more than 200
 * items are skipped to bound the pairwise cost.
 */
object DuplicateGrouper {

    class Item(
        val path: String,
        val offset: Long,
        val text: String,
        val rank: Int = -1,
    )

    fun groupNearDuplicates(items: List<Item>): List<List<Item>> {
        val toks = items.map { tokenize(it.text) }
        val uf = IntArray(items.size) { it }

        val index = HashMap<String, MutableList<Int>>()
        for (i in toks.indices) {
            for (tok in toks[i]) {
                index.getOrPut(tok) { mutableListOf() }.add(i)
            }
        }
        // Each candidate pair is encoded as a single long so it is compared once.
        val pairs = HashSet<Long>()
        for (bucket in index.values) {
            // Buckets this common are skipped, so their items can only be paired through rarer
            // shared tokens.
            if (bucket.size > MAX_BUCKET) continue
            for (a in 0 until bucket.size) {
                for (b in a + 1 until bucket.size) {
                    // Buckets are filled in ascending item order, so bucket[a] < bucket[b] <
                    // items.size and each pair gets a unique key. For example, with 10 items the
                    // pair (3, 7) becomes 37.
                    val key = bucket[a].toLong() * items.size + bucket[b]
                    if (!pairs.add(key)) continue
                    if (jaccard(toks[bucket[a]], toks[bucket[b]]) >= 0.5) {
                        uf[find(uf, bucket[a])] = find(uf, bucket[b])
                    }
                }
            }
        }

        val grouped = LinkedHashMap<Int, MutableList<Int>>()
        for (i in items.indices) {
            grouped.getOrPut(find(uf, i)) { mutableListOf() }.add(i)
        }

        val cmp = compareByDescending<List<Item>> { it.size }
            .thenByDescending { g -> g.first().offset }
        /**
         * Singletons are dropped. Each group is ordered by offset, newest first, so g.first()
         * holds the group's largest offset.
         */
        return grouped.values
            .filter { it.size > 1 }
            .map { indices -> indices.map { items[it] }.sortedByDescending { it.offset } }
            .sortedWith(cmp)
    }

    fun tokenize(text: String): Set<String> {
        val raw = text.lowercase().split(Regex("\\s+"))
            .map { it.trim(',', '.', ';', ':', '!', '?', '"', '\'', '`', '(', ')') }
            .filter { it.isNotEmpty() }
            // Numeric literals and path-like tokens are compared as `<n>` / `<path>` classes.
            .map { s ->
                when {
                    '/' in s -> "<path>"
                    '.' in s && s.any { it.isLetter() } && !s.endsWith('.') -> "<path>"
                    s.all { it.isDigit() } -> "<n>"
                    else -> s
                }
            }
        // Texts with fewer than three tokens are compared as single words. Longer texts use
        // adjacent pairs, so "a b c" becomes {"a b", "b c"}.
        if (raw.size < 3) {
            return raw.toSet()
        }
        return raw.windowed(size = 2) { it[0] + " " + it[1] }.toSet()
    }

    private fun jaccard(a: Set<String>, b: Set<String>): Double {
        // An empty set scores 0, which avoids dividing by zero and means an empty text is never
        // merged.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.count { it in b }
        val union = a.size + b.size - inter
        return inter.toDouble() / union
    }

    private const val MAX_BUCKET = 200

    private fun find(parent: IntArray, i: Int): Int {
        var x = i
        // Path halving points each visited node at its grandparent, which shortens later lookups.
        while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x] }
        return x
    }
}
