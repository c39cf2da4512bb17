/*
 * Holds the distribution channel names as compile-time string constants.
 */
package com.daltabex.app.updater

object UpdateDistributionChannel {
    const val WEBSITE = "website"
    const val NONE = "none"
    const val PLAY = "play"
}
