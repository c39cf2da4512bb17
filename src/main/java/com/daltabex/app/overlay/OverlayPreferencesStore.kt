/*
 * Persists the overlay's settings and window geometry in one private SharedPreferences file,
 * converting between stored keys and an OverlayPrefsModel. load() first moves a legacy single
 * landscape slot into the left-landscape keys, then reads every field with a fallback default.
 * save() writes every field back in one asynchronous edit. The slot and chevron helpers pick
 * portrait, left-landscape or right-landscape values from a model, loading a fresh one when none
 * is passed. The clear methods and the tutorial and hint flags edit individual keys directly, and
 * absent coordinates read back as Int.MIN_VALUE.
 */
package com.daltabex.app.overlay

import android.content.Context

class OverlayPreferencesStore(context: Context) {

    /**
     * getSharedPreferences returns one shared instance per file name within the process, so every
     * store built from any context reads and writes the same in-memory map, and an apply() from
     * one store is visible to the others at once.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun load(): OverlayPrefsModel {
        // Must run before the reads below: apply() updates the in-memory map synchronously, so the
        // migrated left-landscape values are already visible to the getInt calls that follow.
        migrateLegacyLandscapeIfNeeded()
        // Missing coordinates come back as Int.MIN_VALUE and missing landscape sizes as 0, so an
        // unsaved slot can be told from a saved one only by these values or by the has...Position
        // checks. The string fields fall back twice because getString is typed nullable.
        return OverlayPrefsModel(
            x = prefs.getInt(KEY_X, Int.MIN_VALUE),
            y = prefs.getInt(KEY_Y, Int.MIN_VALUE),
            widthDp = prefs.getInt(KEY_WIDTH, OverlayConstants.DEFAULT_WIDTH_DP),
            heightDp = prefs.getInt(KEY_HEIGHT, OverlayConstants.DEFAULT_HEIGHT_DP),
            fontSize = prefs.getFloat(KEY_FONT, 42f),
            backgroundOpacity = prefs.getFloat(KEY_OPACITY, 0.28f),
            scrollSpeed = prefs.getFloat(KEY_SPEED, OverlayConstants.DEFAULT_SPEED),
            collapsed = prefs.getBoolean(KEY_COLLAPSED, false),
            locked = prefs.getBoolean(KEY_LOCKED, false),
            textContrast = prefs.getString(KEY_CONTRAST, "auto") ?: "auto",
            readingBackground = prefs.getString(KEY_READING_BG, "subtle") ?: "subtle",
            outlineStrength = prefs.getString(KEY_OUTLINE, "medium") ?: "medium",
            textAlignment = prefs.getString(KEY_ALIGN, "center") ?: "center",
            lineHeight = prefs.getFloat(KEY_LINE_HEIGHT, 1.5f),
            controlsAutoHide = prefs.getBoolean(KEY_AUTO_HIDE, false),
            autoHideDelaySeconds = prefs.getInt(KEY_AUTO_HIDE_DELAY, 3),
            hideDuringPlayback = prefs.getBoolean(KEY_HIDE_PLAYBACK, false),
            autoHideReveal = prefs.getString(KEY_AUTO_HIDE_REVEAL, "fade-slide") ?: "fade-slide",
            edgeStripWidthPx = prefs.getInt(KEY_EDGE_STRIP, 4),
            dockSide = prefs.getInt(KEY_DOCK_SIDE, 1),
            dockYPx = prefs.getInt(KEY_DOCK_Y, Int.MIN_VALUE),
            overlayOrientation = prefs.getString(KEY_ORIENTATION, "auto") ?: "auto",
            lastLandscapePose = prefs.getString(
                KEY_LAST_LANDSCAPE_POSE,
                OverlayPhysicalPose.LANDSCAPE_LEFT.wire,
            ) ?: OverlayPhysicalPose.LANDSCAPE_LEFT.wire,
            landscapeLeftX = prefs.getInt(KEY_LAND_LEFT_X, Int.MIN_VALUE),
            landscapeLeftY = prefs.getInt(KEY_LAND_LEFT_Y, Int.MIN_VALUE),
            landscapeLeftWidthDp = prefs.getInt(KEY_LAND_LEFT_WIDTH, 0),
            landscapeLeftHeightDp = prefs.getInt(KEY_LAND_LEFT_HEIGHT, 0),
            landscapeRightX = prefs.getInt(KEY_LAND_RIGHT_X, Int.MIN_VALUE),
            landscapeRightY = prefs.getInt(KEY_LAND_RIGHT_Y, Int.MIN_VALUE),
            landscapeRightWidthDp = prefs.getInt(KEY_LAND_RIGHT_WIDTH, 0),
            landscapeRightHeightDp = prefs.getInt(KEY_LAND_RIGHT_HEIGHT, 0),
            chevronPortraitX = prefs.getInt(KEY_CHEVRON_PORTRAIT_X, Int.MIN_VALUE),
            chevronPortraitY = prefs.getInt(KEY_CHEVRON_PORTRAIT_Y, Int.MIN_VALUE),
            chevronLandscapeLeftX = prefs.getInt(KEY_CHEVRON_LAND_LEFT_X, Int.MIN_VALUE),
            chevronLandscapeLeftY = prefs.getInt(KEY_CHEVRON_LAND_LEFT_Y, Int.MIN_VALUE),
            chevronLandscapeRightX = prefs.getInt(KEY_CHEVRON_LAND_RIGHT_X, Int.MIN_VALUE),
            chevronLandscapeRightY = prefs.getInt(KEY_CHEVRON_LAND_RIGHT_Y, Int.MIN_VALUE),
        )
    }

    fun save(model: OverlayPrefsModel) {
        // All fields go into one editor, so they reach the in-memory map together; apply() writes
        // to disk in the background and reports no failure. Sentinel values are stored as real
        // entries: saving a freshly loaded model with x = Int.MIN_VALUE creates the x key, after
        // which hasStoredPosition() returns true.
        prefs.edit()
            .putInt(KEY_X, model.x)
            .putInt(KEY_Y, model.y)
            .putInt(KEY_WIDTH, model.widthDp)
            .putInt(KEY_HEIGHT, model.heightDp)
            .putFloat(KEY_FONT, model.fontSize)
            .putFloat(KEY_OPACITY, model.backgroundOpacity)
            .putFloat(KEY_SPEED, model.scrollSpeed)
            .putBoolean(KEY_COLLAPSED, model.collapsed)
            .putBoolean(KEY_LOCKED, model.locked)
            .putString(KEY_CONTRAST, model.textContrast)
            .putString(KEY_READING_BG, model.readingBackground)
            .putString(KEY_OUTLINE, model.outlineStrength)
            .putString(KEY_ALIGN, model.textAlignment)
            .putFloat(KEY_LINE_HEIGHT, model.lineHeight)
            .putBoolean(KEY_AUTO_HIDE, model.controlsAutoHide)
            .putInt(KEY_AUTO_HIDE_DELAY, model.autoHideDelaySeconds)
            .putBoolean(KEY_HIDE_PLAYBACK, model.hideDuringPlayback)
            .putString(KEY_AUTO_HIDE_REVEAL, model.autoHideReveal)
            .putInt(KEY_EDGE_STRIP, model.edgeStripWidthPx)
            .putInt(KEY_DOCK_SIDE, model.dockSide)
            .putInt(KEY_DOCK_Y, model.dockYPx)
            .putString(KEY_ORIENTATION, model.overlayOrientation)
            .putString(KEY_LAST_LANDSCAPE_POSE, model.lastLandscapePose)
            .putInt(KEY_LAND_LEFT_X, model.landscapeLeftX)
            .putInt(KEY_LAND_LEFT_Y, model.landscapeLeftY)
            .putInt(KEY_LAND_LEFT_WIDTH, model.landscapeLeftWidthDp)
            .putInt(KEY_LAND_LEFT_HEIGHT, model.landscapeLeftHeightDp)
            .putInt(KEY_LAND_RIGHT_X, model.landscapeRightX)
            .putInt(KEY_LAND_RIGHT_Y, model.landscapeRightY)
            .putInt(KEY_LAND_RIGHT_WIDTH, model.landscapeRightWidthDp)
            .putInt(KEY_LAND_RIGHT_HEIGHT, model.landscapeRightHeightDp)
            .putInt(KEY_CHEVRON_PORTRAIT_X, model.chevronPortraitX)
            .putInt(KEY_CHEVRON_PORTRAIT_Y, model.chevronPortraitY)
            .putInt(KEY_CHEVRON_LAND_LEFT_X, model.chevronLandscapeLeftX)
            .putInt(KEY_CHEVRON_LAND_LEFT_Y, model.chevronLandscapeLeftY)
            .putInt(KEY_CHEVRON_LAND_RIGHT_X, model.chevronLandscapeRightX)
            .putInt(KEY_CHEVRON_LAND_RIGHT_Y, model.chevronLandscapeRightY)
            .apply()
    }

    /**
     * Checks key presence rather than values, so it is false only while x or y has never been
     * written or has been removed by clearGeometry().
     */
    fun hasStoredPosition(): Boolean =
        prefs.contains(KEY_X) && prefs.contains(KEY_Y)

    /**
     * Checks presence only, like hasStoredPosition; both save() and migration create these keys.
     */
    fun hasLandscapeLeftPosition(): Boolean =
        prefs.contains(KEY_LAND_LEFT_X) && prefs.contains(KEY_LAND_LEFT_Y)

    fun hasLandscapeRightPosition(): Boolean =
        prefs.contains(KEY_LAND_RIGHT_X) && prefs.contains(KEY_LAND_RIGHT_Y)

    /**
     * The default argument calls load(), which re-reads every key and may run migration; passing
     * an already loaded model avoids the repeated reads.
     */
    fun portraitSlot(model: OverlayPrefsModel = load()): OverlayGeometrySlot =
        OverlayGeometrySlot(model.x, model.y, model.widthDp, model.heightDp)

    fun landscapeLeftSlot(model: OverlayPrefsModel = load()): OverlayGeometrySlot =
        OverlayGeometrySlot(
            model.landscapeLeftX,
            model.landscapeLeftY,
            model.landscapeLeftWidthDp,
            model.landscapeLeftHeightDp,
        )

    fun landscapeRightSlot(model: OverlayPrefsModel = load()): OverlayGeometrySlot =
        OverlayGeometrySlot(
            model.landscapeRightX,
            model.landscapeRightY,
            model.landscapeRightWidthDp,
            model.landscapeRightHeightDp,
        )

    /**
     * Both portrait poses share the single portrait slot, while each landscape side has its own.
     * The choice is made on pose.geometryPose, not on pose itself.
     */
    fun slotFor(pose: OverlayPhysicalPose, model: OverlayPrefsModel = load()): OverlayGeometrySlot =
        when (pose.geometryPose) {
            OverlayPhysicalPose.PORTRAIT,
            OverlayPhysicalPose.REVERSE_PORTRAIT,
            -> portraitSlot(model)
            OverlayPhysicalPose.LANDSCAPE_LEFT -> landscapeLeftSlot(model)
            OverlayPhysicalPose.LANDSCAPE_RIGHT -> landscapeRightSlot(model)
        }

    /**
     * Returns an (x, y) pair using the same pose grouping as slotFor; either value is
     * Int.MIN_VALUE when that chevron position was never saved.
     */
    fun chevronFor(pose: OverlayPhysicalPose, model: OverlayPrefsModel = load()): Pair<Int, Int> =
        when (pose.geometryPose) {
            OverlayPhysicalPose.PORTRAIT,
            OverlayPhysicalPose.REVERSE_PORTRAIT,
            -> model.chevronPortraitX to model.chevronPortraitY
            OverlayPhysicalPose.LANDSCAPE_LEFT ->
                model.chevronLandscapeLeftX to model.chevronLandscapeLeftY
            OverlayPhysicalPose.LANDSCAPE_RIGHT ->
                model.chevronLandscapeRightX to model.chevronLandscapeRightY
        }

    fun clearGeometry() {
        // Coordinates are removed, but sizes are reset instead of removed, so a later load()
        // yields portrait at the default size and landscape sizes of 0. Because land_left_width_dp
        // stays present, hasLeft is true on the next load, and the legacy slot is never migrated
        // again.
        prefs.edit()
            .remove(KEY_X)
            .remove(KEY_Y)
            .putInt(KEY_WIDTH, OverlayConstants.DEFAULT_WIDTH_DP)
            .putInt(KEY_HEIGHT, OverlayConstants.DEFAULT_HEIGHT_DP)
            .remove(KEY_LAND_LEFT_X)
            .remove(KEY_LAND_LEFT_Y)
            .putInt(KEY_LAND_LEFT_WIDTH, 0)
            .putInt(KEY_LAND_LEFT_HEIGHT, 0)
            .remove(KEY_LAND_RIGHT_X)
            .remove(KEY_LAND_RIGHT_Y)
            .putInt(KEY_LAND_RIGHT_WIDTH, 0)
            .putInt(KEY_LAND_RIGHT_HEIGHT, 0)
            // Legacy keys
            .remove(KEY_LAND_X)
            .remove(KEY_LAND_Y)
            .putInt(KEY_LAND_WIDTH, 0)
            .putInt(KEY_LAND_HEIGHT, 0)
            .apply()
    }

    fun clearChevronPositions() {
        // Removes the keys, so chevronFor() returns Int.MIN_VALUE pairs for every pose until new
        // positions are saved.
        prefs.edit()
            .remove(KEY_CHEVRON_PORTRAIT_X)
            .remove(KEY_CHEVRON_PORTRAIT_Y)
            .remove(KEY_CHEVRON_LAND_LEFT_X)
            .remove(KEY_CHEVRON_LAND_LEFT_Y)
            .remove(KEY_CHEVRON_LAND_RIGHT_X)
            .remove(KEY_CHEVRON_LAND_RIGHT_Y)
            .apply()
    }

    /** Legacy single landscape slot (treated as LANDSCAPE_LEFT on migration). */
    private fun migrateLegacyLandscapeIfNeeded() {
        // Either the left x coordinate or the left width counts as an existing left slot, which
        // blocks migration.
        val hasLeft = prefs.contains(KEY_LAND_LEFT_X) || prefs.contains(KEY_LAND_LEFT_WIDTH)
        val hasLegacy = prefs.contains(KEY_LAND_X) || prefs.contains(KEY_LAND_WIDTH)
        // Example: an install holding only land_x=120 and land_width_dp=300 migrates to
        // land_left_x=120, land_left_y=Int.MIN_VALUE, land_left_width_dp=300 and
        // land_left_height_dp=0. The next call sees land_left_x and returns early. The legacy keys
        // are left in place.
        if (hasLeft || !hasLegacy) return
        prefs.edit()
            .putInt(KEY_LAND_LEFT_X, prefs.getInt(KEY_LAND_X, Int.MIN_VALUE))
            .putInt(KEY_LAND_LEFT_Y, prefs.getInt(KEY_LAND_Y, Int.MIN_VALUE))
            .putInt(KEY_LAND_LEFT_WIDTH, prefs.getInt(KEY_LAND_WIDTH, 0))
            .putInt(KEY_LAND_LEFT_HEIGHT, prefs.getInt(KEY_LAND_HEIGHT, 0))
            .apply()
    }

    /**
     * The tutorial and hint flags share the file with the geometry but sit outside the model, so
     * save() and clearGeometry() never touch them.
     */
    fun isTutorialSeen(): Boolean = prefs.getBoolean(KEY_TUTORIAL_SEEN, false)

    fun markTutorialSeen() {
        prefs.edit().putBoolean(KEY_TUTORIAL_SEEN, true).apply()
    }

    /**
     * Writes false rather than removing the key; isTutorialSeen() reads false either way.
     */
    fun clearTutorialSeen() {
        prefs.edit().putBoolean(KEY_TUTORIAL_SEEN, false).apply()
    }

    fun isCollapseHintSeen(): Boolean = prefs.getBoolean(KEY_HINT_COLLAPSE_SEEN, false)

    fun markCollapseHintSeen() {
        prefs.edit().putBoolean(KEY_HINT_COLLAPSE_SEEN, true).apply()
    }

    fun isHiddenHintSeen(): Boolean = prefs.getBoolean(KEY_HINT_HIDDEN_SEEN, false)

    fun markHiddenHintSeen() {
        prefs.edit().putBoolean(KEY_HINT_HIDDEN_SEEN, true).apply()
    }

    fun isLockHintSeen(): Boolean = prefs.getBoolean(KEY_HINT_LOCK_SEEN, false)

    fun markLockHintSeen() {
        prefs.edit().putBoolean(KEY_HINT_LOCK_SEEN, true).apply()
    }

    fun isMoveHintSeen(): Boolean = prefs.getBoolean(KEY_HINT_MOVE_SEEN, false)

    fun markMoveHintSeen() {
        prefs.edit().putBoolean(KEY_HINT_MOVE_SEEN, true).apply()
    }

    companion object {
        /**
         * Changing the file name or any key string below leaves previously stored values unread,
         * and load() then falls back to its defaults.
         */
        const val PREFS_NAME = "daltabex_overlay_prefs"
        const val KEY_TUTORIAL_SEEN = "tutorial_seen"
        const val KEY_HINT_COLLAPSE_SEEN = "hint_collapse_seen"
        const val KEY_HINT_HIDDEN_SEEN = "hint_hidden_seen"
        const val KEY_HINT_LOCK_SEEN = "hint_lock_seen"
        const val KEY_HINT_MOVE_SEEN = "hint_move_seen"
        const val KEY_X = "x"
        const val KEY_Y = "y"
        const val KEY_WIDTH = "width_dp"
        const val KEY_HEIGHT = "height_dp"
        const val KEY_LAND_LEFT_X = "land_left_x"
        const val KEY_LAND_LEFT_Y = "land_left_y"
        const val KEY_LAND_LEFT_WIDTH = "land_left_width_dp"
        const val KEY_LAND_LEFT_HEIGHT = "land_left_height_dp"
        const val KEY_LAND_RIGHT_X = "land_right_x"
        const val KEY_LAND_RIGHT_Y = "land_right_y"
        const val KEY_LAND_RIGHT_WIDTH = "land_right_width_dp"
        const val KEY_LAND_RIGHT_HEIGHT = "land_right_height_dp"
        const val KEY_LAST_LANDSCAPE_POSE = "last_landscape_pose"
        const val KEY_CHEVRON_PORTRAIT_X = "chevron_portrait_x"
        const val KEY_CHEVRON_PORTRAIT_Y = "chevron_portrait_y"
        const val KEY_CHEVRON_LAND_LEFT_X = "chevron_land_left_x"
        const val KEY_CHEVRON_LAND_LEFT_Y = "chevron_land_left_y"
        const val KEY_CHEVRON_LAND_RIGHT_X = "chevron_land_right_x"
        const val KEY_CHEVRON_LAND_RIGHT_Y = "chevron_land_right_y"
        const val KEY_FONT = "font_size"
        const val KEY_OPACITY = "bg_opacity"
        const val KEY_SPEED = "scroll_speed"
        const val KEY_COLLAPSED = "collapsed"
        const val KEY_LOCKED = "locked"
        const val KEY_CONTRAST = "text_contrast"
        const val KEY_READING_BG = "reading_bg"
        const val KEY_OUTLINE = "outline"
        const val KEY_ALIGN = "text_align"
        const val KEY_LINE_HEIGHT = "line_height"
        const val KEY_AUTO_HIDE = "auto_hide"
        const val KEY_AUTO_HIDE_DELAY = "auto_hide_delay"
        const val KEY_HIDE_PLAYBACK = "hide_playback"
        const val KEY_AUTO_HIDE_REVEAL = "auto_hide_reveal"
        const val KEY_EDGE_STRIP = "edge_strip_px"
        const val KEY_DOCK_SIDE = "dock_side"
        const val KEY_DOCK_Y = "dock_y_px"
        const val KEY_ORIENTATION = "overlay_orientation"
        // Legacy single landscape slot (migrated to LANDSCAPE_LEFT).
        const val KEY_LAND_X = "land_x"
        /**
         * Only migration reads these keys and only clearGeometry() writes them; save() never does.
         */
        const val KEY_LAND_Y = "land_y"
        const val KEY_LAND_WIDTH = "land_width_dp"
        const val KEY_LAND_HEIGHT = "land_height_dp"
    }
}
