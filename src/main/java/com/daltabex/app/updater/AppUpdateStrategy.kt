package com.daltabex.app.updater

/**
 * App update delivery strategy for Android. Website APKs use [WebsiteApkUpdateStrategy].
 */
interface AppUpdateStrategy {
    /**
     * Instances come from AppUpdateStrategyFactory, which chooses them by the build's distribution
     * channel.
     */
    val enabled: Boolean
    val channel: String
}
