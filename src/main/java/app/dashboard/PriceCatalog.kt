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
        return prices.keys.filter { name.startsWith(it) }.maxByOrNull { it.length }?.let { prices[it] }
    }

    companion object {
        private const val RESOURCE = "model-prices.tsv"

        /** The catalog shipped with the code; empty when the file is missing. */
        fun load(): PriceCatalog {
            val text = PriceCatalog::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes().decodeToString() }.orEmpty()
            return PriceCatalog(parse(text))
        }

        /** Reads `model<TAB>input<TAB>output` lines; blank, `#` and malformed lines are skipped. */
        fun parse(text: String): Map<String, Price> = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                val cells = line.split('\t').map { it.trim() }
                val input = cells.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
                val output = cells.getOrNull(2)?.toDoubleOrNull() ?: return@mapNotNull null
                cells[0].lowercase() to Price(input, output)
            }
            .toMap()
    }
}
