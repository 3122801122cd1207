package com.prirono.scrollock

/** Current verdict for the watched app. */
class Status(
    val blocked: Boolean,
    val reason: String = "",
    val label: String = "",
    val untilMs: Long = 0,
    val strict: Boolean = false
)
