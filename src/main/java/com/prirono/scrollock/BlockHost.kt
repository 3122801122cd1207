package com.prirono.scrollock

/**
 * The surface a [BlockScreen] sits in. The Activity and the WindowManager overlay each
 * implement this.
 */
interface BlockHost {
    /**
     * Dismisses the block without navigating anywhere.
     */
    fun close()
    fun goHome()
    fun openApp()
}
