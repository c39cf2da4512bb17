/*
 * Tests the website updater's parts directly, against a served copy of the example site and a
 * controllable clock. WebsiteApkUpdater reads time through the injected nowMs, so tests move now
 * forward to cross the 24-hour throttle without waiting. UpdateManifestParser,
 * UpdateManifestFetcher, SecureApkDownloader, ApkSha256Verifier and UpdateFileStore are each
 * called on their own to pin their error codes and what stays on disk. A check fetches, parses and
 * compares the manifest; a download is hashed and its package checked, and a failing file is
 * removed.
 */
package com.daltabex.app.updater

import com.daltabex.app.ShadowMemoryMappedFileDataSource
import com.daltabex.app.ShadowParsedSigningInfo
import com.daltabex.app.UpdateSiteServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules under the updater's jobs, against the update website stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, ShadowParsedSigningInfo::class])
class WebsiteApkUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var site: UpdateTestSite
    /**
     * Test clock in milliseconds; tests only move it forward.
     */
    private var now = 1_000_000_000L
    /**
     * Lazy, so the updater is built on first use, after setUp has copied and served the site.
     */
    private val updater by lazy { WebsiteApkUpdater(context, nowMs = { now }) }
    /**
     * 24 hours in milliseconds, the throttle window.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before fun setUp() {
        site = UpdateTestSite(tmp.newFolder())
    }

    @After fun tearDown() = UpdateSiteServer.stop()

    private fun status(force: Boolean = false) = updater.checkForUpdate(force).status

    /**
     * Casts the fetch result to Err, so a success throws ClassCastException and fails the test.
     */
    private fun ManifestFetchResult.code() = (this as ManifestFetchResult.Err).code

    @Test fun nonForcedChecksAreThrottledFor24HoursAfterARecordedCheck() {
        // With the server down the check reports offline, and that attempt does not count toward
        // the throttle: the next plain check still goes out.
        UpdateSiteServer.stop()
        assertEquals("offline", status())
        UpdateSiteServer.start(site.dir)
        // This successful check is recorded at now.
        assertEquals("update-available", status())
        now += day - 1
        // One millisecond short of a day later, the plain check is skipped.
        assertEquals("throttled", status())
        // force bypasses the throttle.
        assertEquals("update-available", status(force = true))
        now += day
        // Two days less 1 ms after the first recorded check, a plain check goes out again.
        assertEquals("update-available", status())
        // A manifest that does not parse is still a recorded check.
        site.write("downloads/update-manifest.json", "{")
        // The check is forced, so the broken manifest is fetched despite the throttle and reported
        // as invalid-manifest.
        assertEquals("invalid-manifest", updater.checkForUpdate(force = true).code)
        assertEquals("throttled", status())
    }

    @Test fun manifestParseErrorsNameTheFirstBadField() {
        // Parses the text and returns its error code, failing the test if the parse succeeds.
        fun code(json: String?) = (UpdateManifestParser.parse(json) as ManifestParseResult.Err).code
        // Blank text and a JSON array are both rejected.
        assertEquals("invalid-manifest", code(" "))
        assertEquals("invalid-manifest", code("[1]"))
        // versionCode must be a number, not a string.
        assertEquals("invalid-manifest", code("""{"versionCode":"four"}"""))
        assertEquals("invalid-manifest", code("""{"versionCode":4,"versionName":" "}"""))
        // An http address is refused as unapproved-host, so the scheme counts as well as the host.
        assertEquals("unapproved-host", code("""{"versionCode":4,"versionName":"1","apkUrl":"http://penwise.example/a.apk"}"""))
        // A three-character hash is malformed.
        assertEquals("invalid-manifest", code("""{"versionCode":4,"versionName":"1","apkUrl":"$APK_URL","sha256":"abc"}"""))
        // Everything up to here is valid, including an uppercase hash and an apkSizeBytes of zero;
        // the object is left open so that a field can be appended.
        val ok = """{"versionCode":4,"versionName":"1","apkUrl":"$APK_URL","sha256":"${site.sha.uppercase()}","apkSizeBytes":0"""
        // A minimum of 0 is rejected.
        assertEquals("invalid-manifest", code("$ok,\"minimumSupportedVersionCode\":0}"))
        val manifest = (UpdateManifestParser.parse("$ok}") as ManifestParseResult.Ok).manifest
        // The hash comes back equal to the site's, size 0 becomes null, a missing minimum defaults
        // to 1 and a missing publishedAt stays null.
        assertEquals(listOf(site.sha, null, 1, null), listOf(manifest.sha256, manifest.apkSizeBytes, manifest.minimumSupportedVersionCode, manifest.publishedAt))
    }

    @Test fun onlyANewerVersionIsOfferedAndTheMinimumMakesItMandatory() {
        // The same version as the one installed is not offered.
        site.manifest("versionCode" to 3)
        assertEquals("up-to-date", status(force = true))
        // Nor is an older one.
        site.manifest("versionCode" to 2)
        assertEquals("up-to-date", status(force = true))
        val manifest = UpdateManifest(4, "1.0.3", APK_URL, site.sha, "", false, 1, null, null)
        // A current version code of 0 is rejected as invalid rather than compared.
        assertEquals(UpdateVersionComparator.Decision.IgnoredInvalid, UpdateVersionComparator.decide(0, manifest))
        // Forced by the minimum, the update is mandatory, so a dismissal does not hide it.
        site.manifest("minimumSupportedVersionCode" to 4)
        // Dismiss version 4, then advance a day so the plain check that follows is not throttled.
        updater.dismissOptional(4)
        now += day
        val offered = updater.checkForUpdate(force = false)
        assertEquals("update-available", offered.status)
        // A minimum above the installed version marks the update mandatory.
        assertTrue(offered.manifest!!.mandatory)
    }

    @Test fun manifestRedirectsFollowOnlyApprovedHopsAndHttpErrorsAreReported() {
        site.write("hop.redirect", "https://www.penwise.example/downloads/update-manifest.json")
        site.write("away.redirect", "https://elsewhere.example/update-manifest.json")
        site.write("loop.redirect", "/loop")
        val fetcher = UpdateManifestFetcher()
        // A hop within the approved hosts is followed to the manifest.
        assertTrue(fetcher.fetch("https://penwise.example/hop") is ManifestFetchResult.Ok)
        assertEquals("unapproved-host", fetcher.fetch("https://penwise.example/away").code())
        // A redirect back to itself ends in redirect-error.
        assertEquals("redirect-error", fetcher.fetch("https://penwise.example/loop").code())
        // A missing file is reported as an HTTP error.
        assertEquals("manifest-http-error", fetcher.fetch("https://penwise.example/missing.json").code())
    }

    @Test fun apkDownloadsFollowOnlyApprovedHopsAndLeaveNothingOnFailure() {
        site.write("hop.redirect", APK_URL)
        site.write("away.redirect", "https://elsewhere.example/app.apk")
        val downloader = SecureApkDownloader(context)
        // The request starts at www and hops to APK_URL, and both hosts are accepted.
        assertTrue(downloader.download("https://www.penwise.example/hop", 4).ok)
        // A hop to another host is refused.
        assertEquals("unapproved-host", downloader.download("https://penwise.example/away", 4).code)
        assertEquals("download-http-error", downloader.download("https://penwise.example/missing.apk", 4).code)
        // After these three downloads the updates directory holds no entries.
        assertEquals(0, UpdateFileStore.updatesDir(context).list()!!.size)
    }

    @Test fun apksFailingTheHashOrPackageCheckAreDeleted() {
        // A well-formed hash that the served APK does not match.
        val wrong = "0".repeat(64)
        assertEquals("sha256-mismatch", updater.downloadUpdate(4, APK_URL, wrong).code)
        // The mismatching file is deleted.
        assertFalse(UpdateFileStore.apkFile(context, 4).exists())
        // Serves an APK of another package under the approved host, with its real hash, so only
        // the package check can fail.
        File("src/test/resources/updater/other-package.apk").copyTo(File(site.dir, "other.apk"))
        val otherSha = ApkSha256Verifier.sha256Hex(File(site.dir, "other.apk"))
        assertEquals("package-mismatch", updater.downloadUpdate(5, "https://penwise.example/other.apk", otherSha).code)
        // This file is removed as well.
        assertFalse(UpdateFileStore.apkFile(context, 5).exists())
        // At install time the stored file is checked again.
        assertTrue(updater.downloadUpdate(4, APK_URL, site.sha).ok)
        // After a successful download, a wrong expected hash at install time fails the recheck.
        assertEquals("sha256-mismatch", updater.prepareInstall(4, wrong).code)
        // That failed recheck deleted the stored file, so even the right hash now finds no APK.
        assertEquals("apk-missing", updater.prepareInstall(4, site.sha).code)
    }

    @Test fun cleanupStaleWithNoKeptVersionDeletesEveryFile() {
        // Makes sure the directory exists, then gives it one file and one subdirectory.
        val dir = UpdateFileStore.updatesDir(context).apply { mkdirs() }
        File(dir, "daltabex-update-4.apk").writeText("x")
        File(dir, "sub").mkdir()
        // null keeps no version.
        UpdateFileStore.cleanupStale(context, null)
        // The file is deleted but the subdirectory stays.
        assertEquals(listOf("sub"), dir.list()!!.toList())
    }
}
