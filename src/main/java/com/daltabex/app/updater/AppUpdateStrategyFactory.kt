/*
 * PLAY always yields an enabled Play strategy, and WEBSITE obeys the build flag. Any other channel
 * string yields a disabled website strategy.
 */
package com.daltabex.app.updater

object AppUpdateStrategyFactory {
    fun fromBuildConfig(distributionChannel: String, enableWebsiteUpdater: Boolean): AppUpdateStrategy =
        when (distributionChannel) {
            UpdateDistributionChannel.PLAY -> PlayStoreUpdateStrategy(enabled = true)
            UpdateDistributionChannel.WEBSITE -> WebsiteApkUpdateStrategy(enabled = enableWebsiteUpdater)
            else -> WebsiteApkUpdateStrategy(enabled = false)
        }
}
