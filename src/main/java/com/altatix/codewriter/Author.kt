/*
 * Holds a single constant, USER, passed along with each write.
 */
package com.altatix.codewriter

/** Who a write into the open folder is made for. */
enum class Author {
    USER,
}
