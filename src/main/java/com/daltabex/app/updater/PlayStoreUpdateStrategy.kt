package com.daltabex.app.updater

/**
 * Google Play update strategy on the "play" channel; disabled by default.
 */
class PlayStoreUpdateStrategy(
    override val enabled: Boolean = false,
) : AppUpdateStrategy {
    /**
     * The channel this strategy serves; it stays disabled unless enabled is passed as true.
     */
    override val channel: String = UpdateDistributionChannel.PLAY
}
