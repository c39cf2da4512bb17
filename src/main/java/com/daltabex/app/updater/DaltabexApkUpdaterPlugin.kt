/*
 * Exposes a website-hosted APK updater to the web layer as Capacitor plugin methods for capability
 * queries, update checks, downloads and installs. Each method that does network or file work
 * launches on the plugin's main-thread scope, runs the WebsiteApkUpdater call on Dispatchers.IO,
 * then resolves the call back on the main thread. At most one download is tracked at a time; it
 * reports "downloadProgress" events before resolving. An install that lacks the unknown-apps
 * permission saves its version code and hash, opens settings, and is retried from handleOnResume,
 * which reports through an "installPermissionResult" event.
 */
package com.daltabex.app.updater

import android.util.Log
import com.daltabex.app.BuildConfig
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "DaltabexApkUpdater")
class DaltabexApkUpdaterPlugin : Plugin() {

  /**
   * SupervisorJob keeps one failing coroutine from cancelling the others, and Main.immediate runs
   * a launched block without redispatch when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Holds the only tracked download; startDownload rejects new requests while it is active, and
   * cancelDownload clears it.
   */
  private var downloadJob: Job? = null
  /**
   * Created on first use from the application context.
   */
  private val updater: WebsiteApkUpdater by lazy { WebsiteApkUpdater(context.applicationContext) }
  /**
   * Set together with pendingInstallSha256 by installUpdate when permission is missing, and
   * cleared together in handleOnResume once the install can proceed.
   */
  private var pendingInstallVersionCode: Int? = null
  private var pendingInstallSha256: String? = null

  override fun handleOnDestroy() {
    // Cancelling the download first lets its completion handler resolve the pending call as
    // "cancelled" before the whole scope is torn down.
    downloadJob?.cancel()
    scope.cancel()
    super.handleOnDestroy()
  }

  override fun handleOnResume() {
    super.handleOnResume()
    // Continue an install that was waiting for the unknown-apps permission.
    val versionCode = pendingInstallVersionCode ?: return
    val sha256 = pendingInstallSha256 ?: return
    // If the permission is still missing, the pending values stay set, so the next resume tries
    // again.
    if (sha256.isBlank() || !updater.canInstallPackages()) return
    // Cleared before launching so that a second resume cannot start a duplicate install.
    pendingInstallVersionCode = null
    pendingInstallSha256 = null
    scope.launch {
      val result = withContext(Dispatchers.IO) { updater.launchInstall(versionCode, sha256) }
      // The original installUpdate call was already resolved when settings opened, so this result
      // can only reach the web layer as an event.
      notifyListeners("installPermissionResult", JSObject().apply {
        put("ok", result.ok)
        put("code", result.code)
        put("message", result.message)
        put("versionCode", versionCode)
        put("needsUnknownAppsPermission", result.needsUnknownAppsPermission)
      })
    }
  }

  @PluginMethod
  fun getCapabilities(call: PluginCall) {
    call.resolve(JSObject().apply {
      put("enabled", updater.isEnabled())
      put("channel", updater.channel())
      put("currentVersionCode", BuildConfig.VERSION_CODE)
      put("currentVersionName", BuildConfig.VERSION_NAME)
      // Reports only whether the configured URL is a well-formed HTTPS URL, not whether it can be
      // reached.
      put("manifestConfigured", UpdateUrlValidator.isValidHttpsUrl(BuildConfig.APK_UPDATE_MANIFEST_URL))
      put("canInstallPackages", updater.canInstallPackages())
      put("overlayActive", updater.isOverlaySessionActive())
    })
  }

  @PluginMethod
  fun checkForUpdate(call: PluginCall) {
    // A missing "force" flag counts as false.
    val force = call.getBoolean("force") ?: false
    scope.launch {
      val outcome = withContext(Dispatchers.IO) { updater.checkForUpdate(force = force) }
      call.resolve(outcomeToJs(outcome))
    }
  }

  @PluginMethod
  fun dismissOptionalUpdate(call: PluginCall) {
    // A missing versionCode is passed to dismissOptional as 0.
    val versionCode = call.getInt("versionCode") ?: 0
    updater.dismissOptional(versionCode)
    call.resolve(JSObject().apply { put("ok", true) })
  }

  @PluginMethod
  fun startDownload(call: PluginCall) {
    if (!updater.isEnabled()) {
      call.resolve(failure("disabled", "Updater disabled."))
      return
    }
    val versionCode = call.getInt("versionCode")
    val apkUrl = call.getString("apkUrl")
    val sha256 = call.getString("sha256")
    // For example, a versionCode of 0 or an empty sha256 is rejected before any download work
    // starts.
    if (versionCode == null || versionCode < 1 || apkUrl.isNullOrBlank() || sha256.isNullOrBlank()) {
      call.resolve(failure("invalid-args", "versionCode, apkUrl, and sha256 are required."))
      return
    }
    // A second request while a download runs is rejected, not queued; a finished or cancelled job
    // permits a new one.
    if (downloadJob?.isActive == true) {
      call.resolve(failure("download-in-progress", "An update download is already in progress."))
      return
    }
    downloadJob = scope.launch {
      // The "started" event with 0 bytes fires before any IO work begins.
      notifyListeners("downloadProgress", JSObject().apply {
        put("phase", "started")
        put("versionCode", versionCode)
        put("bytesDownloaded", 0)
      })
      // After cancelDownload, withContext throws on cancellation, so neither the final event nor
      // call.resolve below runs; the completion handler answers the call instead.
      val outcome = withContext(Dispatchers.IO) {
        updater.downloadUpdate(versionCode, apkUrl, sha256) { downloaded, total ->
          if (isActive) {
            notifyListeners("downloadProgress", JSObject().apply {
              put("phase", "progress")
              put("versionCode", versionCode)
              put("bytesDownloaded", downloaded)
              if (total != null) put("contentLength", total)
            })
          }
        }
      }
      // The final event and the resolved object carry the same outcome fields; contentLength and
      // path are added only when present.
      val payload = JSObject().apply {
        put("phase", if (outcome.ok) "completed" else "failed")
        put("versionCode", versionCode)
        put("ok", outcome.ok)
        put("code", outcome.code)
        put("message", outcome.message)
        put("bytesDownloaded", outcome.bytesDownloaded)
        outcome.contentLength?.let { put("contentLength", it) }
        outcome.path?.let { put("path", it) }
      }
      notifyListeners("downloadProgress", payload)
      call.resolve(JSObject().apply {
        put("ok", outcome.ok)
        put("code", outcome.code)
        put("message", outcome.message)
        put("bytesDownloaded", outcome.bytesDownloaded)
        outcome.contentLength?.let { put("contentLength", it) }
        outcome.path?.let { put("path", it) }
      })
    }
    // Only reacts to cancellation, whether from cancelDownload or handleOnDestroy; a normal
    // completion has already resolved the call inside the job.
    downloadJob?.invokeOnCompletion {
      if (it is CancellationException) call.resolve(failure("cancelled", "Update download cancelled."))
    }
  }

  @PluginMethod
  fun cancelDownload(call: PluginCall) {
    downloadJob?.cancel()
    // Clearing the reference lets a new download start at once, even while the cancelled job is
    // still unwinding.
    downloadJob = null
    call.resolve(JSObject().apply { put("ok", true) })
  }

  @PluginMethod
  fun installUpdate(call: PluginCall) {
    val versionCode = call.getInt("versionCode")
    val sha256 = call.getString("sha256")
    if (versionCode == null || versionCode < 1 || sha256.isNullOrBlank()) {
      call.resolve(failure("invalid-args", "versionCode and sha256 are required."))
      return
    }
    scope.launch {
      val preflight = withContext(Dispatchers.IO) { updater.prepareInstall(versionCode, sha256) }
      // Permission path: save the request, open settings, and resolve with openedSettings true;
      // the install itself continues in handleOnResume.
      if (preflight.needsUnknownAppsPermission) {
        pendingInstallVersionCode = versionCode
        pendingInstallSha256 = sha256
        try {
          updater.openUnknownAppsSettings()
        } catch (e: Exception) {
          Log.w(TAG, "Unable to open unknown-apps settings", e)
          // Falls back to a fixed message when the exception has none.
          call.resolve(failure("unknown-apps-settings-failed", e.message ?: "Could not open install permission settings."))
          return@launch
        }
        call.resolve(JSObject().apply {
          put("ok", false)
          put("code", "unknown-apps-permission")
          put("message", preflight.message)
          put("needsUnknownAppsPermission", true)
          put("openedSettings", true)
        })
        return@launch
      }
      // Reached only when the preflight found no missing permission.
      val result = withContext(Dispatchers.IO) { updater.launchInstall(versionCode, sha256) }
      call.resolve(JSObject().apply {
        put("ok", result.ok)
        put("code", result.code)
        put("message", result.message)
        put("needsUnknownAppsPermission", result.needsUnknownAppsPermission)
      })
    }
  }

  @PluginMethod
  fun cleanupStaleDownloads(call: PluginCall) {
    // keepVersionCode may be absent, in which case null is passed to cleanupStaleDownloads.
    val keep = call.getInt("keepVersionCode")
    updater.cleanupStaleDownloads(keep)
    call.resolve(JSObject().apply { put("ok", true) })
  }

  @PluginMethod
  fun isOverlaySessionActive(call: PluginCall) {
    call.resolve(JSObject().apply { put("active", updater.isOverlaySessionActive()) })
  }

  /**
   * The "update" key is added only when the check outcome carries a manifest.
   */
  private fun outcomeToJs(outcome: UpdateCheckOutcome): JSObject {
    return JSObject().apply {
      put("status", outcome.status)
      put("code", outcome.code)
      put("message", outcome.message)
      put("currentVersionCode", outcome.currentVersionCode)
      put("currentVersionName", outcome.currentVersionName)
      put("overlayActive", outcome.overlayActive)
      outcome.manifest?.let { put("update", it.toJs()) }
    }
  }

  /**
   * apkSizeBytes is written only when non-null; every other manifest field is always copied.
   */
  private fun UpdateManifest.toJs(): JSObject = JSObject().apply {
    put("versionCode", versionCode)
    put("versionName", versionName)
    put("apkUrl", apkUrl)
    put("sha256", sha256)
    put("releaseNotes", releaseNotes)
    put("mandatory", mandatory)
    put("minimumSupportedVersionCode", minimumSupportedVersionCode)
    put("publishedAt", publishedAt)
    apkSizeBytes?.let { put("apkSizeBytes", it) }
  }

  /**
   * Shared shape for early rejections: ok false plus a machine-readable code and a message.
   */
  private fun failure(code: String, message: String): JSObject = JSObject().apply {
    put("ok", false)
    put("code", code)
    put("message", message)
  }

  companion object {
    private const val TAG = "DaltabexApkUpdater"
  }
}
