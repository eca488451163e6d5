package com.altatix.dashboard

import java.time.LocalDate

/**
 * The key for one card's result. Holds the field values themselves, not a hash
 * of them, so two keys compare field by field.
 *
 * `card` is the card name and `asked` the request argument, empty when the card
 * takes none.
 */
data class CardKey(
    val root: String,
    val head: String?,
    val since: Long?,
    val day: LocalDate,
    val you: String?,
    val map: String?,
    val card: String,
    val asked: String = "",
)
