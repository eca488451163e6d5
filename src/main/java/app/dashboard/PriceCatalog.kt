/*
 * Looks up per-million-token prices for model names. load reads the bundled tab-separated
 * resource, parse turns it into a map keyed by lowercase model name, and priceOf matches a model
 * against those keys by prefix.
 */
package app.dashboard

/**
 * Model prices in USD per million input and output tokens, read from the plain data file
 * `model-prices.tsv` shipped beside this class: one `model<TAB>input<TAB>output` line per model,
 * `#` lines are comments. A model takes the longest catalog name its own name starts with.
 */
class PriceCatalog(private val prices: Map<String, Price>) {

    /** USD per million tokens. */
    class Price(val inputPerMillion: Double, val outputPerMillion: Double)

    /** The price of [model], or null when the catalog has none for it. */
    fun priceOf(model: String): Price? {
        val name = model.trim().lowercase()
        /**
         * The longest matching prefix wins. With keys "gpt-4" and "gpt-4o", the query "GPT-4o-mini
         * " is trimmed and lowercased to "gpt-4o-mini"; both keys match, and "gpt-4o" is chosen.
         * With no match the result is null.
         */
        return prices.keys.filter { name.startsWith(it) }.maxByOrNull { it.length }?.let { prices[it] }
    }

    companion object {
        private const val RESOURCE = "model-prices.tsv"

        /** The catalog shipped with the code. */
        fun load(): PriceCatalog {
            // A missing resource fails here, at load time, not at lookup.
            val text = PriceCatalog::class.java.getResource(RESOURCE)!!.readText()
            return PriceCatalog(parse(text))
        }

        /** Reads `model<TAB>input<TAB>output` lines; blank and `#` lines are skipped. */
        private fun parse(text: String): Map<String, Price> = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line ->
                val cells = line.split('\t')
                // Keys are lowercased to match the lowercased query. A line with fewer than three
                // cells, or a price that is not a number, throws. A model listed twice keeps its
                // last line.
                cells[0].lowercase() to Price(cells[1].toDouble(), cells[2].toDouble())
            }
            .toMap()
    }
}
