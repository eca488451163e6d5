package com.altatix.codemap

/** One tracked file of the open folder as the code map sees it; [module] is "" for the root and [layer] is its layer id. */
data class CodeFile(
    val path: String,
    val module: String,
    val category: String,
    val language: String?,
    val lines: Int,
    val fanIn: Int,
    val layer: String,
)
