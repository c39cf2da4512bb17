package com.daltabex.app.updater

object AppUpdateStrategyFactory {
    /**
     * Play builds are always enabled. Website builds follow the flag. Any other channel gets a
     * disabled website strategy.
     */
    fun fromBuildConfig(distributionChannel: String, enableWebsiteUpdater: Boolean): AppUpdateStrategy =
        when (distributionChannel) {
            "play" -> PlayStoreUpdateStrategy(enabled = true)
            "website" -> WebsiteApkUpdateStrategy(enabled = enableWebsiteUpdater)
            else -> WebsiteApkUpdateStrategy(enabled = false)
        }
}
