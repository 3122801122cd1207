/*
 * Returns the app's own display label from the package manager, as a String.
 */
package com.prirono.scrollock

import android.content.Context

fun appLabel(ctx: Context): String =
    ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
