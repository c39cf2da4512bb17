/*
 * Saves and restores the quick-controls panel's x/y position in its own private SharedPreferences
 * file, with one key pair per geometry pose. keysFor maps the pose's geometryPose to that pair, so
 * every other method reads or writes the same slot for a given pose. loadPosition returns null
 * unless both coordinates are stored. savePosition writes both values in one edit.
 */
package com.daltabex.app.overlay

import android.content.Context
import android.content.SharedPreferences

/**
 * Quick-controls panel position persistence, one position per geometry pose.
 *
 * Uses its own [PREFS_NAME] file and `qc_*` keys, disjoint from the reader's geometry keys.
 */
class OverlayQuickControlsPreferences(context: Context) {

    /**
     * This is opened from the application context, and the constructor's context is not kept as a
     * property.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasPosition(pose: OverlayPhysicalPose): Boolean {
        val (kx, ky) = keysFor(pose)
        return prefs.contains(kx) && prefs.contains(ky)
    }

    fun loadPosition(pose: OverlayPhysicalPose): OverlayQuickControlsLayout.Point? {
        if (!hasPosition(pose)) return null
        val (kx, ky) = keysFor(pose)
        // The Int.MIN_VALUE default is never returned here, because hasPosition already confirmed
        // that both keys exist.
        val x = prefs.getInt(kx, Int.MIN_VALUE)
        val y = prefs.getInt(ky, Int.MIN_VALUE)
        return OverlayQuickControlsLayout.Point(x = x, y = y)
    }

    fun savePosition(pose: OverlayPhysicalPose, x: Int, y: Int) {
        val (kx, ky) = keysFor(pose)
        // Both coordinates are committed in one apply, so a later hasPosition sees both values or
        // neither.
        prefs.edit().putInt(kx, x).putInt(ky, y).apply()
    }

    fun clearAll() {
        // This clears every pose's saved position in this file at once.
        prefs.edit().clear().apply()
    }

    private fun keysFor(pose: OverlayPhysicalPose): Pair<String, String> =
        when (pose.geometryPose) {
            // Portrait and reverse portrait share one slot, while each landscape side keeps its
            // own.
            OverlayPhysicalPose.PORTRAIT, OverlayPhysicalPose.REVERSE_PORTRAIT ->
                KEY_PORTRAIT_X to KEY_PORTRAIT_Y
            OverlayPhysicalPose.LANDSCAPE_LEFT -> KEY_LAND_LEFT_X to KEY_LAND_LEFT_Y
            OverlayPhysicalPose.LANDSCAPE_RIGHT -> KEY_LAND_RIGHT_X to KEY_LAND_RIGHT_Y
        }

    companion object {
        // Separate prefs file from the reader's.
        const val PREFS_NAME = "daltabex_overlay_quick_controls_prefs"

        const val KEY_PORTRAIT_X = "qc_portrait_x"
        const val KEY_PORTRAIT_Y = "qc_portrait_y"
        const val KEY_LAND_LEFT_X = "qc_land_left_x"
        const val KEY_LAND_LEFT_Y = "qc_land_left_y"
        const val KEY_LAND_RIGHT_X = "qc_land_right_x"
        const val KEY_LAND_RIGHT_Y = "qc_land_right_y"

        /** Reader geometry keys; quick controls never write these. */
        val READER_GEOMETRY_KEYS: Set<String> = setOf(
            OverlayPreferencesStore.KEY_X,
            OverlayPreferencesStore.KEY_Y,
            OverlayPreferencesStore.KEY_WIDTH,
            OverlayPreferencesStore.KEY_HEIGHT,
            OverlayPreferencesStore.KEY_LAND_LEFT_X,
            OverlayPreferencesStore.KEY_LAND_LEFT_Y,
            OverlayPreferencesStore.KEY_LAND_RIGHT_X,
            OverlayPreferencesStore.KEY_LAND_RIGHT_Y,
        )
    }
}
