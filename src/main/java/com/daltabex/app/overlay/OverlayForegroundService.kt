/*
 * Runs a foreground Android service that hosts a floating overlay window and turns intent actions
 * into calls on an OverlayWindowController. A start intent checks the overlay permission and the
 * JSON payload, promotes the service to the foreground with a notification, then creates or reuses
 * the controller and shows the session. Later actions change the controller and mirror the change
 * into currentConfig, and most of them refresh the notification. Failures and stops are reported
 * through OverlayEventHub. stopOverlay tears everything down: it removes the window, leaves the
 * foreground and stops the service.
 */
package com.daltabex.app.overlay

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.ServiceCompat
import org.json.JSONObject

class OverlayForegroundService : Service() {
  private lateinit var notificationHelper: OverlayNotificationHelper
  private lateinit var prefs: OverlayPreferencesStore
  /**
   * The controller is null until a start succeeds and again after stopOverlay, so actions that
   * arrive without a window do nothing through the safe calls.
   */
  private var windowController: OverlayWindowController? = null
  /**
   * Mirrors the last config applied; handleUpdate merges incoming patches onto it.
   */
  private var currentConfig = OverlayConfigModel()
  /**
   * Guards refreshNotification and stopForeground so neither runs before startForeground has been
   * called.
   */
  private var startedInForeground = false

  override fun onCreate() {
    super.onCreate()
    notificationHelper = OverlayNotificationHelper(applicationContext)
    prefs = OverlayPreferencesStore(applicationContext)
    notificationHelper.ensureChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return try {
      // A null intent, which Android delivers when it restarts a START_STICKY service, is treated
      // as START; handleStart then finds no payload and stops the service.
      when (intent?.action ?: OverlayConstants.ACTION_START) {
        OverlayConstants.ACTION_START -> {
          handleStart(intent)
          START_STICKY
        }
        OverlayConstants.ACTION_UPDATE -> {
          handleUpdate(intent)
          START_STICKY
        }
        OverlayConstants.ACTION_STOP -> {
          stopOverlay(emitStopped = true)
          START_NOT_STICKY
        }
        OverlayConstants.ACTION_COLLAPSE -> {
          windowController?.collapse()
          currentConfig = currentConfig.copy(collapsed = true)
          refreshNotification()
          START_STICKY
        }
        OverlayConstants.ACTION_EXPAND, OverlayConstants.ACTION_SHOW_CONTROLS -> {
          // Expanding first clears the lock, without persisting or animating, so the expanded
          // panel can take input; the config records locked=false to match.
          if (windowController?.isLocked() == true) {
            windowController?.setLocked(false, persist = false, animateVisual = false)
          }
          windowController?.expand()
          currentConfig = currentConfig.copy(collapsed = false, locked = false)
          refreshNotification()
          START_STICKY
        }
        OverlayConstants.ACTION_UNLOCK -> {
          windowController?.setLocked(false)
          currentConfig = currentConfig.copy(locked = false)
          refreshNotification()
          START_STICKY
        }
        OverlayConstants.ACTION_SET_LOCKED -> {
          val locked = intent?.getBooleanExtra(OverlayConstants.EXTRA_LOCKED, false) ?: false
          windowController?.setLocked(locked)
          currentConfig = currentConfig.copy(locked = locked)
          refreshNotification()
          START_STICKY
        }
        OverlayConstants.ACTION_SET_PLAYING -> {
          val playing = intent?.getBooleanExtra(OverlayConstants.EXTRA_PLAYING, false) ?: false
          windowController?.setPlaying(playing)
          currentConfig = currentConfig.copy(playing = playing)
          START_STICKY
        }
        OverlayConstants.ACTION_PREV_SECTION -> {
          windowController?.previousSection()
          START_STICKY
        }
        OverlayConstants.ACTION_NEXT_SECTION -> {
          windowController?.nextSection()
          START_STICKY
        }
        OverlayConstants.ACTION_SHOW_TUTORIAL -> {
          prefs.clearTutorialSeen()
          windowController?.showTutorial(autoHide = true)
          START_STICKY
        }
        // With no window to reset, only the geometry stored in prefs is cleared.
        OverlayConstants.ACTION_RESET_GEOMETRY -> {
          val controller = windowController
          if (controller != null) {
            controller.resetSizeAndPosition()
          } else {
            prefs.clearGeometry()
          }
          START_STICKY
        }
        else -> START_STICKY
      }
    } catch (error: Exception) {
      // Any exception from a handler, including a JSONException from a malformed payload, is
      // reported as fatal, ends the overlay, and returns START_NOT_STICKY so the system does not
      // restart the service.
      Log.e(OverlayConstants.LOG_TAG, "Overlay service command failed", error)
      OverlayEventHub.emitError(error.message ?: "Overlay service error", fatal = true)
      stopOverlay(emitStopped = true)
      START_NOT_STICKY
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    windowController?.onConfigurationChanged()
  }

  /**
   * Removing the app's task, for example by swiping it from recents, ends the overlay and emits
   * stopped.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    stopOverlay(emitStopped = true)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // Unlike stopOverlay, destruction only removes the window and emits no stopped event.
    windowController?.remove()
    windowController = null
    super.onDestroy()
  }

  private fun handleStart(intent: Intent?) {
    // Each early failure completes the pending attachment with a code before emitting the fatal
    // error, so a caller waiting on attachment always gets a result.
    if (!Settings.canDrawOverlays(this)) {
      OverlayEventHub.completeAttachment(
        OverlayEventHub.AttachmentResult(
          success = false,
          code = "permission-denied",
          message = "Display over other apps permission is not granted"
        )
      )
      OverlayEventHub.emitError("Display over other apps permission is not granted", fatal = true)
      stopSelf()
      return
    }

    val payload = intent?.getStringExtra(OverlayConstants.EXTRA_PAYLOAD)
    if (payload.isNullOrBlank()) {
      OverlayEventHub.completeAttachment(
        OverlayEventHub.AttachmentResult(
          success = false,
          code = "invalid-payload",
          message = "Missing overlay payload"
        )
      )
      OverlayEventHub.emitError("Missing overlay payload", fatal = true)
      stopSelf()
      return
    }

    // parseSession returns a pair: the session model, or null together with an error message in
    // second.
    val parsed = OverlayPayloadValidator.parseSession(JSONObject(payload))
    val sessionModel = parsed.first
    if (sessionModel == null) {
      OverlayEventHub.completeAttachment(
        OverlayEventHub.AttachmentResult(
          success = false,
          code = "invalid-payload",
          message = parsed.second ?: "Invalid overlay payload"
        )
      )
      OverlayEventHub.emitError(parsed.second ?: "Invalid overlay payload", fatal = true)
      stopSelf()
      return
    }

    // The collapsed flag is forced to false so a new session always opens expanded.
    currentConfig = sessionModel.config.copy(collapsed = false)
    // The service is promoted before the window is shown, using a notification built as unlocked,
    // expanded and not playing; later refreshes read the real state from the controller.
    ensureForeground(locked = false, collapsed = false)

    // A START while a controller exists reuses it; the callbacks send state changes to the
    // notification and stop requests to the shared teardown.
    val controller = windowController ?: OverlayWindowController(
      context = applicationContext,
      prefs = prefs,
      onStateChanged = { refreshNotification() },
      onStopRequested = { stopOverlay(emitStopped = true) }
    ).also { windowController = it }

    // show reports whether the window was added; a thrown exception is reported as native-error
    // and counted as false.
    val added = try {
      controller.show(sessionModel)
    } catch (error: Exception) {
      Log.e(OverlayConstants.LOG_TAG, "Overlay show failed", error)
      OverlayEventHub.completeAttachment(
        OverlayEventHub.AttachmentResult(false, "native-error", error.message ?: "Failed to show overlay")
      )
      false
    }

    if (!added) {
      stopOverlay(emitStopped = true)
      return
    }

    isSessionActive = true
    currentConfig = currentConfig.copy(collapsed = false)
    refreshNotification()

    // The permission is checked again after showing, so a revocation between the two checks still
    // ends the session.
    if (!Settings.canDrawOverlays(this)) {
      OverlayEventHub.emit("permission-changed") {
        put("permissionStatus", "denied")
        put("message", "Overlay permission revoked")
      }
      OverlayEventHub.emitError("Overlay permission revoked while running", fatal = true)
      stopOverlay(emitStopped = true)
    }
  }

  private fun handleUpdate(intent: Intent?) {
    // A missing config extra is ignored silently; a missing window produces a non-fatal error.
    val configPayload = intent?.getStringExtra(OverlayConstants.EXTRA_CONFIG) ?: return
    val controller = windowController ?: run {
      OverlayEventHub.emitError("Overlay is not running", fatal = false)
      return
    }
    // The merged result replaces currentConfig and is passed whole to the controller.
    currentConfig = OverlayPayloadValidator.mergeConfig(
      base = currentConfig,
      patch = JSONObject(configPayload)
    )
    controller.updateConfig(currentConfig)
    refreshNotification()
  }

  private fun ensureForeground(locked: Boolean, collapsed: Boolean) {
    val notification = notificationHelper.buildNotification(
      locked = locked,
      collapsed = collapsed,
      playing = false
    )
    // From API 34 a foreground service type must be given, here special use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceCompat.startForeground(
        this,
        OverlayConstants.NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      )
    } else {
      startForeground(OverlayConstants.NOTIFICATION_ID, notification)
    }
    startedInForeground = true
  }

  private fun refreshNotification() {
    // Before the service is in the foreground, no notification is posted.
    if (!startedInForeground) return
    notificationHelper.notifyUpdated(
      locked = windowController?.isLocked() == true,
      collapsed = windowController?.isCollapsed() == true,
      playing = windowController?.isPlaying() == true
    )
  }

  private fun stopOverlay(emitStopped: Boolean) {
    // The field is cleared before remove, so if remove triggers onStopRequested, the nested
    // stopOverlay finds no controller and skips removal.
    val controller = windowController
    windowController = null
    controller?.remove()

    isSessionActive = false

    if (startedInForeground) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      startedInForeground = false
    }

    if (emitStopped) {
      OverlayEventHub.emit("stopped") {
        put("runtimeState", "stopped")
      }
    }

    stopSelf()
  }

  companion object {
    /**
     * Volatile so threads outside the service see the latest value; only this module can set it.
     */
    @Volatile
    var isSessionActive = false
      internal set
  }
}
