/*
 * Gathers the overlay's fixed identifiers and limits in one object: the notification channel and
 * ID, a log tag, intent action strings with their extra keys, and numeric bounds for speed,
 * opacity, font size, window size in dp, timings in milliseconds and script length. Keeping them
 * as constants lets the code that sends these intents and the code that receives them share the
 * same strings.
 */
package com.daltabex.app.overlay

object OverlayConstants {
    const val CHANNEL_ID = "daltabex_overlay"
    const val NOTIFICATION_ID = 71001
    const val LOG_TAG = "DaltabexOverlay"

    /**
     * Each action begins with the package name, which keeps these strings apart from other apps'
     * intent actions.
     */
    const val ACTION_START = "com.daltabex.app.overlay.START"
    const val ACTION_STOP = "com.daltabex.app.overlay.STOP"
    const val ACTION_UPDATE = "com.daltabex.app.overlay.UPDATE"
    const val ACTION_SHOW_CONTROLS = "com.daltabex.app.overlay.SHOW_CONTROLS"
    const val ACTION_EXPAND = "com.daltabex.app.overlay.EXPAND"
    const val ACTION_COLLAPSE = "com.daltabex.app.overlay.COLLAPSE"
    const val ACTION_NEXT_SECTION = "com.daltabex.app.overlay.NEXT_SECTION"
    const val ACTION_PREV_SECTION = "com.daltabex.app.overlay.PREV_SECTION"
    const val ACTION_SET_LOCKED = "com.daltabex.app.overlay.SET_LOCKED"
    const val ACTION_SET_PLAYING = "com.daltabex.app.overlay.SET_PLAYING"
    const val ACTION_UNLOCK = "com.daltabex.app.overlay.UNLOCK"
    const val ACTION_SHOW_TUTORIAL = "com.daltabex.app.overlay.SHOW_TUTORIAL"
    const val ACTION_RESET_GEOMETRY = "com.daltabex.app.overlay.RESET_GEOMETRY"

    const val EXTRA_PAYLOAD = "payload"
    const val EXTRA_CONFIG = "config"
    const val EXTRA_LOCKED = "locked"
    const val EXTRA_PLAYING = "playing"

    /**
     * The speed limits bracket the default speed: 0.25 ≤ 1 ≤ 3.
     */
    const val DEFAULT_SPEED = 1f
    const val MIN_SPEED = 0.25f
    const val MAX_SPEED = 3f
    const val MIN_OPACITY = 0f
    const val MAX_OPACITY = 0.85f
    const val MIN_FONT_SIZE = 16f
    const val MAX_FONT_SIZE = 120f
    const val DEFAULT_WIDTH_DP = 320
    const val DEFAULT_HEIGHT_DP = 420
    const val MIN_WIDTH_DP = 280
    const val MIN_HEIGHT_DP = 320
    const val MAX_WIDTH_DP = 900
    const val MAX_HEIGHT_DP = 1200
    const val MIN_VISIBLE_EDGE_DP = 48
    const val MIN_SCRIPT_AREA_DP = 96
    const val BUBBLE_SIZE_DP = 56

    @Deprecated("Side dock no longer auto-minimizes; kept for binary/prefs compatibility.")
    const val DOCK_AUTO_MINIMIZE_MS = 3_000L
    const val DOCK_ANIM_MS = 180L
    const val BASE_SCROLL_PX_PER_SEC = 48f
    /**
     * Builds 29 steps: 0.25 first, then 30 to 300 in steps of 10, each divided by 100, giving
     * 0.30, 0.40 … 3.00, so the first and last steps match MIN_SPEED and MAX_SPEED.
     */
    val SPEED_STEPS = floatArrayOf(0.25f) + (30..300 step 10).map { it / 100f }
    const val WINDOW_SIZE_STEP = 0.1f
    const val LONG_PRESS_MOVE_MS = 350L
    const val LONG_PRESS_SLOP_PX = 16
    const val ATTACHMENT_TIMEOUT_MS = 6_000L

    const val MAX_SCRIPT_CHARS = 100_000
    const val MAX_SECTIONS = 50
    const val MAX_SECTION_TITLE_CHARS = 200
    const val MAX_SECTION_TEXT_CHARS = 100_000

    /**
     * The corner hit zone is wider than the edge hit zone, 36 dp against 20 dp.
     */
    const val RESIZE_EDGE_HIT_DP = 20
    const val RESIZE_CORNER_HIT_DP = 36
}
