package com.daltabex.app.updater

/**
 * APK updates delivered through the "website" channel; [enabled] switches them on or off.
 */
class WebsiteApkUpdateStrategy(
    override val enabled: Boolean,
) : AppUpdateStrategy {
    /**
     * The channel stays "website" whether or not the strategy is enabled.
     */
    override val channel: String = UpdateDistributionChannel.WEBSITE
}
