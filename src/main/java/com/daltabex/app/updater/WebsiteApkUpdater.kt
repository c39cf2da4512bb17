/*
 * Runs the self-update flow for builds distributed through a website: it checks a remote manifest,
 * downloads and verifies an APK, then prepares and launches its install. Every collaborator, the
 * clock and the build values are constructor defaults that a caller can replace. Checking,
 * downloading and install preparation each return a disabled outcome unless isEnabled holds. Two
 * stored preferences are shared across calls: the last check time and a dismissed version code.
 * downloadUpdate and prepareInstall are linked only through UpdateFileStore's per-version file, so
 * the caller must pass the same version code and digest to both. Failures come back as outcome
 * objects carrying a string code, not as exceptions.
 */
package com.daltabex.app.updater

import android.content.Context
import com.daltabex.app.BuildConfig
import com.daltabex.app.overlay.OverlayForegroundService
import java.io.File

class WebsiteApkUpdater(
  private val context: Context,
  private val prefs: UpdatePreferencesStore = UpdatePreferencesStore(context),
  private val manifestFetcher: UpdateManifestFetcher = UpdateManifestFetcher(),
  private val downloader: SecureApkDownloader = SecureApkDownloader(context),
  private val installer: ApkInstaller = ApkInstaller(context),
  private val nowMs: () -> Long = { System.currentTimeMillis() },
  private val currentVersionCode: Int = BuildConfig.VERSION_CODE,
  private val currentVersionName: String = BuildConfig.VERSION_NAME,
  private val manifestUrl: String = BuildConfig.APK_UPDATE_MANIFEST_URL,
  private val strategy: AppUpdateStrategy =
    AppUpdateStrategyFactory.fromBuildConfig(
      BuildConfig.DISTRIBUTION_CHANNEL,
      BuildConfig.ENABLE_WEBSITE_APK_UPDATER,
    ),
) {
  // All three conditions must hold. A build for another channel, or one whose manifest URL fails
  // the HTTPS check, reports disabled even when the strategy flag is on.
  fun isEnabled(): Boolean =
    strategy.enabled &&
      strategy.channel == UpdateDistributionChannel.WEBSITE &&
      UpdateUrlValidator.isValidHttpsUrl(manifestUrl)

  fun channel(): String = strategy.channel

  fun isOverlaySessionActive(): Boolean = OverlayForegroundService.isSessionActive

  // Steps run in a fixed order: enabled gate, throttle, fetch, parse, version decision. force
  // skips both the throttle and the dismissed-version filter. The overlay state is read once and
  // echoed in every outcome.
  fun checkForUpdate(force: Boolean): UpdateCheckOutcome {
    val overlayActive = isOverlaySessionActive()
    if (!isEnabled()) {
      return UpdateCheckOutcome(
        status = "disabled",
        code = "disabled",
        message = "Website APK updates are not enabled in this build.",
        currentVersionCode = currentVersionCode,
        currentVersionName = currentVersionName,
        overlayActive = overlayActive,
      )
    }
    val now = nowMs()
    if (!force) {
      val last = prefs.lastCheckAtMs
      if (last > 0 && now - last < UpdatePreferencesStore.CHECK_INTERVAL_MS) {
        return UpdateCheckOutcome(
          status = "throttled",
          code = "throttled",
          message = "Update check skipped (checked within 24 hours).",
          currentVersionCode = currentVersionCode,
          currentVersionName = currentVersionName,
          overlayActive = overlayActive,
        )
      }
    }
    when (val fetched = manifestFetcher.fetch(manifestUrl)) {
      is ManifestFetchResult.Err -> {
        // Offline failures are not recorded, so the next attempt is not throttled.
        if (fetched.code != "offline") {
          prefs.lastCheckAtMs = now
        }
        return UpdateCheckOutcome(
          status = if (fetched.code == "offline") "offline" else "error",
          code = fetched.code,
          message = fetched.message,
          currentVersionCode = currentVersionCode,
          currentVersionName = currentVersionName,
          overlayActive = overlayActive,
        )
      }
      is ManifestFetchResult.Ok -> {
        // The time is recorded before parsing, so a malformed manifest still counts against the
        // throttle, just like a non-offline fetch error.
        prefs.lastCheckAtMs = now
        val parsed = UpdateManifestParser.parse(fetched.body)
        when (parsed) {
          is ManifestParseResult.Err ->
            return UpdateCheckOutcome(
              status = "error",
              code = parsed.code,
              message = parsed.message,
              currentVersionCode = currentVersionCode,
              currentVersionName = currentVersionName,
              overlayActive = overlayActive,
            )
          is ManifestParseResult.Ok -> {
            // An IgnoredInvalid decision is reported as up-to-date rather than as an error.
            // A dismissed optional version is answered as up-to-date too, unless the check is forced.
            val decision = UpdateVersionComparator.decide(currentVersionCode, parsed.manifest).let {
              if (!force && it is UpdateVersionComparator.Decision.Available && !it.manifest.mandatory &&
                it.manifest.versionCode == prefs.dismissedVersionCode) UpdateVersionComparator.Decision.IgnoredSameOrOlder else it
            }
            when (decision) {
              is UpdateVersionComparator.Decision.IgnoredSameOrOlder,
              is UpdateVersionComparator.Decision.IgnoredInvalid ->
                return UpdateCheckOutcome(
                  status = "up-to-date",
                  currentVersionCode = currentVersionCode,
                  currentVersionName = currentVersionName,
                  overlayActive = overlayActive,
                )
              is UpdateVersionComparator.Decision.Available ->
                return UpdateCheckOutcome(
                  status = "update-available",
                  manifest = decision.manifest,
                  currentVersionCode = currentVersionCode,
                  currentVersionName = currentVersionName,
                  overlayActive = overlayActive,
                )
            }
          }
        }
      }
    }
  }

  // Only one dismissed version is kept, and each call replaces the last. A later release with a
  // different code is offered again. Zero and negative codes are ignored.
  fun dismissOptional(versionCode: Int) {
    if (versionCode > 0) {
      prefs.dismissedVersionCode = versionCode
    }
  }

  // Each check either rejects early or deletes the stored file before returning, so a successful
  // outcome means the APK passed both the digest and package validation.
  fun downloadUpdate(
    versionCode: Int,
    apkUrl: String,
    expectedSha256: String,
    onProgress: ((Long, Long?) -> Unit)? = null,
  ): DownloadOutcome {
    if (!isEnabled()) {
      return DownloadOutcome(ok = false, code = "disabled", message = "Updater disabled.")
    }
    // Only strictly newer versions are accepted. For example, with current code 42, a request for
    // 42 returns stale-version.
    if (versionCode <= currentVersionCode) {
      return DownloadOutcome(ok = false, code = "stale-version", message = "Update version is not newer.")
    }
    if (!UpdateUrlValidator.isValidHttpsUrl(apkUrl)) {
      return DownloadOutcome(ok = false, code = "unapproved-host", message = "APK URL is not an approved HTTPS Quillpad host.")
    }
    if (!UpdateUrlValidator.isValidSha256(expectedSha256)) {
      return DownloadOutcome(ok = false, code = "invalid-sha256", message = "Invalid SHA-256 digest.")
    }
    val dl = downloader.download(apkUrl, versionCode, onProgress)
    if (!dl.ok || dl.file == null) {
      // Codes and messages from the downloader pass through, with generic fallbacks when they are
      // null.
      return DownloadOutcome(ok = false, code = dl.code ?: "download-failed", message = dl.message ?: "Download failed.")
    }
    // The file is removed by version code through UpdateFileStore rather than through dl.file.
    if (!ApkSha256Verifier.matches(dl.file, expectedSha256)) {
      UpdateFileStore.deleteApk(context, versionCode)
      return DownloadOutcome(ok = false, code = "sha256-mismatch", message = "Downloaded APK failed integrity verification and was deleted.")
    }
    val pkg = ApkPackageValidator.validate(context, dl.file)
    if (!pkg.ok) {
      UpdateFileStore.deleteApk(context, versionCode)
      return DownloadOutcome(ok = false, code = pkg.code ?: "package-invalid", message = pkg.message ?: "Downloaded APK failed package validation.")
    }
    // The returned path is informational only. Later install steps locate the file again from the
    // version code.
    return DownloadOutcome(ok = true, path = dl.file.absolutePath, bytesDownloaded = dl.bytesDownloaded, contentLength = dl.contentLength)
  }

  // Nothing is carried over from downloadUpdate. The file is found again by version code, and the
  // digest and package checks run once more on what is on disk now.
  fun prepareInstall(versionCode: Int, expectedSha256: String): InstallPrepareOutcome {
    if (!isEnabled()) {
      return InstallPrepareOutcome(ok = false, code = "disabled", message = "Updater disabled.")
    }
    val file = UpdateFileStore.apkFile(context, versionCode)
    if (!file.isFile) {
      return InstallPrepareOutcome(ok = false, code = "apk-missing", message = "Update file not found. Please download again.")
    }
    if (!ApkSha256Verifier.matches(file, expectedSha256)) {
      UpdateFileStore.deleteApk(context, versionCode)
      return InstallPrepareOutcome(ok = false, code = "sha256-mismatch", message = "Update file failed integrity verification and was deleted.")
    }
    val pkg = ApkPackageValidator.validate(context, file)
    if (!pkg.ok) {
      UpdateFileStore.deleteApk(context, versionCode)
      return InstallPrepareOutcome(ok = false, code = pkg.code, message = pkg.message)
    }
    // The checks have already passed at this point. The outcome therefore still carries apkPath
    // and the permission flag, so the caller can open the settings screen and retry without
    // downloading again.
    if (!installer.canRequestPackageInstalls()) {
      return InstallPrepareOutcome(
        ok = false,
        code = "unknown-apps-permission",
        message = "Allow Quillpad to install updates, then try again.",
        needsUnknownAppsPermission = true,
        apkPath = file.absolutePath,
      )
    }
    return InstallPrepareOutcome(ok = true, apkPath = file.absolutePath)
  }

  // The installer is reached only through prepareInstall, so every launch repeats the enabled,
  // digest, package and permission checks. A successful preparation always sets apkPath.
  fun launchInstall(versionCode: Int, expectedSha256: String): InstallLaunchResult {
    val prepared = prepareInstall(versionCode, expectedSha256)
    if (!prepared.ok) {
      return InstallLaunchResult(ok = false, code = prepared.code, message = prepared.message, needsUnknownAppsPermission = prepared.needsUnknownAppsPermission)
    }
    return installer.launchInstaller(File(prepared.apkPath!!))
  }

  fun openUnknownAppsSettings() {
    // This is not gated by isEnabled. It starts whatever intent the installer supplies, from the
    // context this updater holds.
    context.startActivity(installer.unknownAppsSettingsIntent())
  }

  fun canInstallPackages(): Boolean = installer.canRequestPackageInstalls()

  // This also runs without the isEnabled gate, and passes the version to keep unchanged to
  // UpdateFileStore.
  fun cleanupStaleDownloads(keepVersionCode: Int? = null) {
    UpdateFileStore.cleanupStale(context, keepVersionCode)
  }
}
