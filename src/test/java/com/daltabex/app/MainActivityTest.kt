/*
 * Builds MainActivity under Robolectric and checks two things: that its bridge has each of the
 * three app plugins registered, and that the window draws the dark decor colour under transparent
 * status and navigation bars.
 */
package com.daltabex.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {
    @Test
    fun startsTheBridgeWithThePluginsAndDarkSystemBars() {
        // Called before the activity is built so that the setup below finds the package it adds.
        ShadowServiceWorkerController.installWebViewPackage()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (name in listOf("DaltabexOverlay", "DaltabexGoogleAuth", "DaltabexApkUpdater")) {
            // The plugin name is the assertion message, so a failure names the plugin that is
            // missing.
            assertNotNull(name, activity.bridge.getPlugin(name))
        }
        // Target SDK 35 draws edge to edge: the bars stay transparent over the decor's own colour.
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
        // The decor background is cast to ColorDrawable, so any other drawable fails the test with
        // a cast error.
        assertEquals(Color.parseColor("#070711"), (activity.window.decorView.background as ColorDrawable).color)
    }
}
