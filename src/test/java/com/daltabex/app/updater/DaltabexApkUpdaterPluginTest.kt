/*
 * Drives the DaltabexApkUpdater plugin through the app harness as the web side would, by plugin
 * name, method and JSObject arguments, with a fresh copy of the update site served for each test.
 * Downloads finish on another thread and permission results arrive after a pause and resume, so
 * tests that wait for them poll with until, which keeps running device work between checks.
 * Assertions read each call's answer and the events the harness recorded, in order.
 */
package com.daltabex.app.updater

import com.daltabex.app.AppHarness
import com.daltabex.app.ShadowMemoryMappedFileDataSource
import com.daltabex.app.ShadowParsedSigningInfo
import com.daltabex.app.ShadowServiceWorkerController
import com.daltabex.app.UpdateSiteServer
import com.getcapacitor.JSObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plugin called through the bridge, against the update website stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, ShadowMemoryMappedFileDataSource::class, ShadowParsedSigningInfo::class])
class DaltabexApkUpdaterPluginTest {
    /**
     * Each test gets a fresh folder, so one test's site copy never carries into the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var site: UpdateTestSite
    private lateinit var harness: AppHarness
    /**
     * This is a getter, so each use builds a new request for version 4 that carries the hash read
     * from the site's manifest.
     */
    private val download get() = JSObject().put("versionCode", 4).put("apkUrl", APK_URL).put("sha256", site.sha)

    @Before fun setUp() {
        // Constructing the site also starts the server, which tearDown stops.
        site = UpdateTestSite(tmp.newFolder())
        harness = AppHarness()
    }

    /**
     * Stops the server this test started, so the next setUp can start its own.
     */
    @After fun tearDown() = UpdateSiteServer.stop()

    /**
     * Answers synchronously; the !! fails the test at once if the call gives no answer.
     */
    private fun call(method: String, data: JSObject = JSObject()) = harness.call("DaltabexApkUpdater", method, data)!!

    /**
     * Polls for up to ten seconds, running device work and sleeping 5 ms between checks, then
     * fails unless done holds.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            harness.runDevice()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    @Test fun getCapabilities() {
        // The whole answer is compared as one string, so key order and every field count.
        assertEquals(
            """{"enabled":true,"channel":"website","currentVersionCode":3,"currentVersionName":"1.0.2",""" +
                """"manifestConfigured":true,"canInstallPackages":false,"overlayActive":false}""",
            call("getCapabilities").toString(),
        )
    }

    @Test fun checkForUpdateOffersTheSitesVersion() {
        val result = call("checkForUpdate", JSObject().put("force", false))
        assertEquals("update-available", result.getString("status"))
        // The offered update carries the manifest's hash.
        assertEquals(site.sha, result.getJSObject("update")!!.getString("sha256"))
    }

    @Test fun aDismissedOptionalVersionIsOfferedOnlyToAForcedCheck() {
        // Dismissing version 4 hides it from ordinary checks, but a forced check still offers it.
        assertEquals(true, call("dismissOptionalUpdate", JSObject().put("versionCode", 4)).getBoolean("ok"))
        assertEquals("up-to-date", call("checkForUpdate", JSObject().put("force", false)).getString("status"))
        assertEquals("update-available", call("checkForUpdate", JSObject().put("force", true)).getString("status"))
    }

    @Test fun startDownloadReportsProgressAndStoresTheCheckedApk() {
        val result = call("startDownload", download)
        assertEquals(true, result.getBoolean("ok"))
        // The stored file must match the site's APK byte for byte.
        assertEquals(File(site.dir, "downloads/daltabex-1.0.3.apk").readBytes().toList(), File(result.getString("path")!!).readBytes().toList())
        val phases = harness.events.map { it.getString("phase") }
        // distinct() folds the repeated progress events, so this pins the order in which each
        // phase first appears.
        assertEquals(listOf("started", "progress", "completed"), phases.distinct())
    }

    @Test fun aSecondDownloadIsRefusedWhileOneRunsAndCancelDropsTheFirst() {
        var first: JSObject? = null
        var second: JSObject? = null
        // invoke hands the answer to a callback instead of returning it, so the download can still
        // be running when the next call is made.
        harness.invoke("DaltabexApkUpdater", "startDownload", download) { first = it }
        harness.invoke("DaltabexApkUpdater", "startDownload", download) { second = it }
        // The second call is refused at once because the first download is still running.
        assertEquals("download-in-progress", second!!.getString("code"))
        // cancelDownload answers ok right away.
        assertEquals(true, call("cancelDownload").getBoolean("ok"))
        // The blocking download ends on its own thread; its outcome is dropped and the call answered.
        until { first != null }
        // The first call is answered with cancelled instead of a stored path.
        assertEquals("cancelled", first!!.getString("code"))
        // Apart from progress, only started was emitted, so a cancelled download sends no
        // completed phase.
        assertEquals(listOf("started"), harness.events.map { it.getString("phase") }.filter { it != "progress" })
    }

    @Test fun installUpdateAsksForTheUnknownAppsPermissionThenInstallsOnResume() {
        call("startDownload", download)
        val install = JSObject().put("versionCode", 4).put("sha256", site.sha)
        // Without the unknown-apps permission the call fails with this code and opens the
        // permission screen for this package.
        assertEquals("unknown-apps-permission", call("installUpdate", install).getString("code"))
        assertEquals("package:com.daltabex.app", harness.nextStartedActivity()!!.dataString)
        // The result event only comes after the grant is followed by a pause and resume, which the
        // wait below relies on.
        harness.allowInstalls()
        harness.pauseResume()
        until { harness.events.any { it.getString("event") == "installPermissionResult" } }
        // The last event is the permission result, and it reports ok.
        assertEquals(true, harness.events.last().getBoolean("ok"))
        // The installer is then launched for the stored APK through the file provider, with the
        // file named by its version code under apk_updates.
        val installer = harness.nextStartedActivity()!!
        assertEquals("content://com.daltabex.app.fileprovider/apk_updates/daltabex-update-4.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // With the permission held, installUpdate answers ok.
        assertEquals(true, call("installUpdate", install).getBoolean("ok"))
    }

    @Test fun cleanupStaleDownloadsKeepsTheGivenVersion() {
        // Downloading version 4 creates the updates folder with its file.
        val apk = File(call("startDownload", download).getString("path")!!)
        // An older APK is planted next to it.
        val stale = File(apk.parentFile, "daltabex-update-2.apk").apply { writeText("old") }
        call("cleanupStaleDownloads", JSObject().put("keepVersionCode", 4))
        // Only the kept version's file remains.
        assertEquals(listOf("daltabex-update-4.apk"), stale.parentFile!!.list()!!.toList())
    }

    @Test fun isOverlaySessionActiveFollowsTheOverlay() {
        // Overlay permission lets start succeed, so the session becomes active.
        harness.setOverlayPermission(true)
        val script = JSObject().put("id", "s1").put("title", "Talk").put("content", "Hello everyone.")
        harness.call("DaltabexOverlay", "start", JSObject().put("script", script))
        assertEquals(true, call("isOverlaySessionActive").getBoolean("active"))
        harness.call("DaltabexOverlay", "stop")
        // After stop the updater reports no active session.
        assertEquals(false, call("isOverlaySessionActive").getBoolean("active"))
    }
}
