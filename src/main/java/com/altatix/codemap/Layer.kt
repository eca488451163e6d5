package com.altatix.codemap

/** A layer of the code map and how many of its files it holds. */
data class Layer(val id: String, val name: String, val files: Int)
