/*
 * Carries one block request between its sender and the block screen. toIntent packs every field
 * into extras under fixed string keys on an intent aimed at BlockActivity, and from reads the same
 * keys back, so the two key sets must match.
 */
package com.prirono.scrollock

import android.content.Context
import android.content.Intent

/**
 * One block request, as it travels engine → block screen, packed into and out of an Intent.
 */
class BlockRequest(
    val pkg: String,
    val label: String,
    val reason: String,
    val reasonLabel: String,
    val until: Long,
    val strict: Boolean,
    val mindful: Boolean,
    val test: Boolean = false,
) {
    /**
     * NEW_TASK lets this start from a non-Activity context such as a service; CLEAR_TOP removes
     * activities above an existing BlockActivity in its task.
     */
    fun toIntent(ctx: Context): Intent = Intent(ctx, BlockActivity::class.java)
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NO_ANIMATION,
        )
        .putExtra("pkg", pkg)
        .putExtra("label", label)
        .putExtra("reason", reason)
        .putExtra("reasonLabel", reasonLabel)
        .putExtra("until", until)
        .putExtra("strict", strict)
        .putExtra("mindful", mindful)
        .putExtra("test", test)

    companion object {
        // Missing extras become defaults: strings are "", until is 0 and every boolean is false.
        // An intent holding only pkg "x" yields label "x", because label falls back to pkg.
        fun from(i: Intent): BlockRequest = BlockRequest(
            pkg = i.getStringExtra("pkg").orEmpty(),
            label = i.getStringExtra("label") ?: i.getStringExtra("pkg").orEmpty(),
            reason = i.getStringExtra("reason").orEmpty(),
            reasonLabel = i.getStringExtra("reasonLabel").orEmpty(),
            until = i.getLongExtra("until", 0L),
            strict = i.getBooleanExtra("strict", false),
            mindful = i.getBooleanExtra("mindful", false),
            test = i.getBooleanExtra("test", false),
        )
    }
}
