/*
 * Bridges JavaScript calls to an overlay run by OverlayForegroundService, turning most calls into
 * Intents that carry an action constant and optional extras. Events travel back through
 * OverlayEventHub: load installs an emitter that forwards each payload to JavaScript listeners as
 * "overlayEvent", and handleOnDestroy removes it. start is the only call that waits for the
 * service. It validates the payload, arms the hub's attachment wait, starts the service, then
 * blocks a background thread until the service reports or the timeout passes. The other service
 * calls resolve success once the Intent is sent, not when the service acts on it.
 */
package com.daltabex.app.overlay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Registers the alias that maps to POST_NOTIFICATIONS, so requestPermissionForAlias can ask for it
 * by name.
 */
@CapacitorPlugin(
    name = "DaltabexOverlay",
    permissions = [
        Permission(
            alias = DaltabexOverlayPlugin.NOTIFICATIONS_ALIAS,
            strings = [Manifest.permission.POST_NOTIFICATIONS]
        )
    ]
)
class DaltabexOverlayPlugin : Plugin() {

    companion object {
        const val NOTIFICATIONS_ALIAS = "notifications"
    }

    override fun load() {
        super.load()
        // The closure captures this plugin instance, so the hub can emit events only while this
        // emitter is installed.
        OverlayEventHub.setEmitter { payload ->
            notifyListeners("overlayEvent", payload)
        }
    }

    override fun handleOnDestroy() {
        // Replaces the emitter with null before teardown, so later hub events are not routed
        // through this destroyed instance.
        OverlayEventHub.setEmitter(null)
        super.handleOnDestroy()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Sent on every resume, even if nothing changed, so JavaScript learns the new status after
        // returning from the settings screen opened by openOverlaySettings.
        val event = JSObject().apply {
            put("type", "permission-changed")
            put("permissionStatus", currentPermissionStatus())
        }
        notifyListeners("overlayEvent", event)
    }

    @PluginMethod
    fun checkPermission(call: PluginCall) {
        call.resolve(JSObject().apply {
            put("status", currentPermissionStatus())
        })
    }

    @PluginMethod
    fun openOverlaySettings(call: PluginCall) {
        try {
            // The package URI opens this app's own overlay permission page rather than the list of
            // all apps.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            // Resolves once the settings screen launches, not when the user grants anything; the
            // outcome arrives later through the resume event.
            call.resolve(success())
        } catch (e: Exception) {
            call.resolve(failure("native-error", e.message ?: "Unable to open overlay settings"))
        }
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the call reports it as
        // granted and flags notRequired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(JSObject().apply {
                put("granted", true)
                put("notRequired", true)
                put("message", "Notification runtime permission is not required on this Android version.")
            })
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            call.resolve(JSObject().apply {
                put("granted", true)
                put("message", "Notification permission already granted.")
            })
            return
        }
        // Capacitor shows the system dialog and later calls the method named here with the same
        // call, so this string must match the callback's name.
        requestPermissionForAlias(NOTIFICATIONS_ALIAS, call, "notificationPermissionCallback")
    }

    @PermissionCallback
    private fun notificationPermissionCallback(call: PluginCall) {
        // Reads the actual permission state after the dialog closes instead of trusting the dialog
        // result.
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        call.resolve(JSObject().apply {
            put("granted", granted)
            put(
                "message",
                if (granted) {
                    "Notification permission granted."
                } else {
                    "Notification permission denied. Overlay can still run; the ongoing notification may be hidden."
                }
            )
        })
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Checks run in order: unsupported version, then missing overlay permission, then an
        // invalid payload; each resolves a failure without touching the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve(failure("unsupported", "TYPE_APPLICATION_OVERLAY requires Android 8+."))
            return
        }
        if (!Settings.canDrawOverlays(context)) {
            call.resolve(failure("permission-denied", "Grant Display over other apps before starting the overlay."))
            return
        }

        val payloadJson = call.data
        // parseSession yields a pair whose second element is an error message; a thrown exception
        // is folded into the same shape, so both paths resolve as "invalid-payload". The parsed
        // value is discarded, and the service receives the raw JSON string instead.
        val (_, error) = try {
            OverlayPayloadValidator.parseSession(payloadJson)
        } catch (e: Exception) {
            null to (e.message ?: "Invalid payload")
        }
        if (error != null) {
            call.resolve(failure("invalid-payload", error))
            return
        }

        // Armed before the service starts, so the wait already exists when the service reports its
        // attachment result.
        OverlayEventHub.beginAttachmentWait()

        try {
            val intent = Intent(context, OverlayForegroundService::class.java).apply {
                action = OverlayConstants.ACTION_START
                putExtra(OverlayConstants.EXTRA_PAYLOAD, payloadJson.toString())
            }
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            // Completes the pending wait with a failure, so the hub is not left waiting for a
            // service that never started.
            OverlayEventHub.completeAttachment(
                OverlayEventHub.AttachmentResult(
                    success = false,
                    code = "native-error",
                    message = e.message ?: "Failed to start overlay service"
                )
            )
            call.resolve(failure("native-error", e.message ?: "Failed to start overlay service"))
            return
        }

        // Wait off the main thread until the service reports whether the overlay attached.
        Thread {
            // Blocks this worker thread for at most ATTACHMENT_TIMEOUT_MS, and the call is
            // resolved from here rather than from the main thread.
            val result = OverlayEventHub.awaitAttachment(OverlayConstants.ATTACHMENT_TIMEOUT_MS)
            // Requires both success and attached to be true; any other result is logged and mapped
            // to a failure that defaults to "attach-failed".
            if (result.success && result.attached) {
                call.resolve(JSObject().apply {
                    put("success", true)
                    put("attached", true)
                    put("runtimeState", result.runtimeState)
                    put("widthPx", result.widthPx)
                    put("heightPx", result.heightPx)
                })
            } else {
                Log.e(OverlayConstants.LOG_TAG, "Overlay start failed: code=${result.code} message=${result.message}")
                call.resolve(
                    failure(
                        result.code ?: "attach-failed",
                        result.message ?: "Overlay did not become visible."
                    )
                )
            }
        }.start()
    }

    @PluginMethod
    fun update(call: PluginCall) {
        // A missing config resolves "invalid-payload" without contacting the service; a present
        // one is serialized to a string extra.
        val config = call.getObject("config")
        if (config == null) {
            call.resolve(failure("invalid-payload", "Missing config object."))
            return
        }
        sendServiceAction(OverlayConstants.ACTION_UPDATE) {
            putExtra(OverlayConstants.EXTRA_CONFIG, config.toString())
        }
        call.resolve(success())
    }

    @PluginMethod
    fun collapse(call: PluginCall) {
        sendServiceAction(OverlayConstants.ACTION_COLLAPSE)
        call.resolve(success())
    }

    @PluginMethod
    fun expand(call: PluginCall) {
        sendServiceAction(OverlayConstants.ACTION_EXPAND)
        call.resolve(success())
    }

    @PluginMethod
    fun setLocked(call: PluginCall) {
        // The trailing ?: false covers a null from getBoolean, so a missing or null "locked" value
        // sends false.
        val locked = call.getBoolean("locked", false) ?: false
        sendServiceAction(OverlayConstants.ACTION_SET_LOCKED) {
            putExtra(OverlayConstants.EXTRA_LOCKED, locked)
        }
        call.resolve(success())
    }

    @PluginMethod
    fun setPlaying(call: PluginCall) {
        val playing = call.getBoolean("playing", false) ?: false
        sendServiceAction(OverlayConstants.ACTION_SET_PLAYING) {
            putExtra(OverlayConstants.EXTRA_PLAYING, playing)
        }
        call.resolve(success())
    }

    @PluginMethod
    fun nextSection(call: PluginCall) {
        sendServiceAction(OverlayConstants.ACTION_NEXT_SECTION)
        call.resolve(success())
    }

    @PluginMethod
    fun previousSection(call: PluginCall) {
        sendServiceAction(OverlayConstants.ACTION_PREV_SECTION)
        call.resolve(success())
    }

    @PluginMethod
    fun resetSizeAndPosition(call: PluginCall) {
        // The stored geometry is cleared directly before the service is told to reset, so the
        // saved values are gone even if the service is not running.
        OverlayPreferencesStore(context).clearGeometry()
        sendServiceAction(OverlayConstants.ACTION_RESET_GEOMETRY)
        call.resolve(success())
    }

    @PluginMethod
    fun showTutorial(call: PluginCall) {
        // Clearing the seen flag first means the tutorial counts as unseen again in stored
        // preferences, whatever the service then does.
        OverlayPreferencesStore(context).clearTutorialSeen()
        sendServiceAction(OverlayConstants.ACTION_SHOW_TUTORIAL)
        call.resolve(success())
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Resolves success as soon as the stop Intent is sent, whether or not an overlay was
        // running.
        sendServiceAction(OverlayConstants.ACTION_STOP)
        call.resolve(success())
    }

    @PluginMethod
    fun moveAppToBackground(call: PluginCall) {
        try {
            // Passing true moves the whole task back, whether or not this activity is the task's
            // root.
            activity.moveTaskToBack(true)
            call.resolve(success())
        } catch (e: Exception) {
            call.resolve(failure("native-error", e.message ?: "Unable to background the app"))
        }
    }

    /**
     * Sets the action first, then runs configure inside the same apply block, so callers only add
     * extras.
     */
    private fun sendServiceAction(action: String, configure: Intent.() -> Unit = {}) {
        val intent = Intent(context, OverlayForegroundService::class.java).apply {
            this.action = action
            configure()
        }
        context.startService(intent)
    }

    private fun currentPermissionStatus(): String {
        // Returns "unsupported", "granted" or "denied"; both checkPermission() and handleOnResume()
        // report these values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unsupported"
        return if (Settings.canDrawOverlays(context)) "granted" else "denied"
    }

    private fun success(): JSObject = JSObject().apply { put("success", true) }

    /**
     * Every failure carries attached=false, so JavaScript can read "attached" the same way on
     * failure as on a successful start.
     */
    private fun failure(code: String, message: String): JSObject = JSObject().apply {
        put("success", false)
        put("code", code)
        put("message", message)
        put("attached", false)
    }
}
