package com.altatix.notification

/** A piece of background work shown while it runs: what it is, what it works on and where its result is seen. */
class Work(
    val id: String,
    val title: String,
    val subject: String,
    val link: Link,
    val closeStream: Boolean = false,
)
