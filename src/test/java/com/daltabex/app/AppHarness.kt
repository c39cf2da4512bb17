package com.daltabex.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import com.daltabex.app.overlay.OverlayEventHub
import com.daltabex.app.overlay.OverlayForegroundService
import com.daltabex.app.overlay.OverlayOrientationPolicy
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part, shared by AppHost and the tests: MainActivity started through the real bridge,
 * a listener on every plugin event as the web app adds them, calls through
 * `bridge.getPlugin(..).invoke(..)`, and the device's part (the overlay service receiving the
 * intents the app starts, the settings and permission screens, the overlay windows).
 */
class AppHarness(private val onEvent: (String, String, JSObject) -> Unit = { _, _, _ -> }) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activityController: ActivityController<MainActivity>
    val activity: MainActivity get() = activityController.get()
    val events = mutableListOf<JSObject>()
    private val sensors = app.getSystemService(SensorManager::class.java)!!
    private var service: ServiceController<OverlayForegroundService>? = null
    private var startId = 0

    init {
        OverlayEventHub.resetAttachmentWaitForTests()
        // Frames run only as device time passes (passTime), as on a device.
        ShadowChoreographer.setPaused(true)
        ShadowServiceWorkerController.installWebViewPackage()
        ShadowCredentialManager.reset()
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        for ((plugin, names) in EVENTS) {
            for (name in names) {
                invoke(plugin, "addListener", JSObject().put("eventName", name)) { data ->
                    synchronized(events) { events.add(JSObject(data.toString()).put("event", name)) }
                    onEvent(plugin, name, data)
                }
            }
        }
    }

    fun invoke(plugin: String, method: String, data: JSObject, onResult: (JSObject) -> Unit) {
        val call = object : PluginCall(null, plugin, "host-$method", method, data) {
            override fun resolve(data: JSObject) = onResult(data)
            override fun resolve() = onResult(JSObject())
            override fun reject(msg: String?, code: String?, ex: Exception?, data: JSObject?) =
                onResult(JSObject().put("rejected", msg).put("code", code))
        }
        activity.bridge.getPlugin(plugin).invoke(method, call)
    }

    /**
     * Calls a plugin method and runs the device until the call resolves (10 s at most). A call
     * that waits for the user (a permission request) gives null, and its result goes to [late].
     */
    fun call(
        plugin: String,
        method: String,
        data: JSObject = JSObject(),
        late: (JSObject) -> Unit = {},
    ): JSObject? {
        val result = AtomicReference<JSObject>()
        val waiting = AtomicBoolean(true)
        invoke(plugin, method, data) { if (waiting.get()) result.compareAndSet(null, it) else late(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (result.get() == null && !waitsForUser() && System.currentTimeMillis() < deadline) {
            runDevice()
            if (result.get() == null) Thread.sleep(5)
        }
        waiting.set(false)
        runDevice()
        return result.get() ?: if (waitsForUser()) null else throw AssertionError("$plugin.$method did not resolve")
    }

    private var answeredRequest: Any? = null

    private fun waitsForUser(): Boolean =
        shadowOf(activity).lastRequestedPermission.let { it != null && it !== answeredRequest }

    /** One turn of the device: the overlay service gets its intents, then a frame passes. */
    fun runDevice() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            deliver(shadowOf(app).nextStartedService ?: break)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
    }

    /** Lets [ms] of device time pass, frames included. */
    fun passTime(ms: Long) {
        repeat((ms / FRAME_MS).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS)) }
        runDevice()
    }

    /** Delivers an intent for the overlay service to the one running service, as the system does. */
    fun deliver(intent: Intent) {
        if (intent.component?.className != OverlayForegroundService::class.java.name) return
        val controller = service ?: Robolectric.buildService(OverlayForegroundService::class.java, intent)
            .create()
            .also { service = it }
        controller.withIntent(intent).startCommand(0, ++startId)
        if (shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            service = null
        }
    }

    fun setOverlayPermission(granted: Boolean) = ShadowSettings.setCanDrawOverlays(granted)

    /** The user grants notifications, answering a pending permission request. */
    fun grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val request = shadowOf(activity).lastRequestedPermission ?: return
        answeredRequest = request
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        runDevice()
    }

    /** The user allows this app to install unknown apps (its settings screen). */
    fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /** The user leaves for a settings screen and comes back. */
    fun pauseResume() {
        activityController.pause().resume()
        runDevice()
    }

    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(71001)

    fun notificationAction(title: String) {
        val action = notification()?.actions?.firstOrNull { it.title == title }
            ?: throw AssertionError("no notification action $title")
        deliver(shadowOf(action.actionIntent).savedIntent)
        runDevice()
    }

    fun overlayWindows(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter {
            (it.layoutParams as? WindowManager.LayoutParams)?.type ==
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }

    fun findView(description: String): View? = overlayWindows().firstNotNullOfOrNull { find(it, description) }

    /** The shown overlay view with [description], in a window that takes touch as a finger finds it. */
    private fun touchTarget(description: String): View {
        val view = findView(description) ?: throw AssertionError("no overlay view \"$description\"")
        val flags = (view.rootView.layoutParams as WindowManager.LayoutParams).flags
        if (flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0) throw AssertionError("\"$description\" takes no touch")
        return view
    }

    fun click(description: String) {
        touchTarget(description).performClick()
        runDevice()
    }

    /** The user presses the view, holds for [holdMs] of device time, moves by [dx], [dy] and lifts. */
    fun drag(description: String, dx: Float, dy: Float, holdMs: Long) {
        val view = touchTarget(description)
        val window = view.rootView
        val at = Rect().also { view.getGlobalVisibleRect(it) }
        val params = window.layoutParams as WindowManager.LayoutParams
        val rawX = params.x + at.exactCenterX()
        val rawY = params.y + at.exactCenterY()
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, moved: Float) {
            val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, rawX + dx * moved, rawY + dy * moved, 0)
            // The window gets its own coordinates; the raw ones stay on the screen.
            ev.offsetLocation(-params.x.toFloat(), -params.y.toFloat())
            window.dispatchTouchEvent(ev)
            ev.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        passTime(holdMs)
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, step / 4f)
        touch(MotionEvent.ACTION_UP, 1f)
        runDevice()
    }

    /** The device's accelerometer reads [x], [y], [z] (m/s²) once the sensor debounce has passed. */
    fun gravity(x: Float, y: Float, z: Float) {
        passTime(OverlayOrientationPolicy.SENSOR_DEBOUNCE_MS)
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).build())
        runDevice()
    }

    /** Draws each overlay window to [dir]/[name]-N.png. */
    fun shot(dir: File, name: String): List<File> {
        dir.mkdirs()
        return overlayWindows().mapIndexed { index, view ->
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(dir, "$name-$index.png").also { file ->
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    private fun find(view: View, description: String): View? {
        if (!view.isShown) return null
        if (view.contentDescription?.toString() == description) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), description)?.let { return it }
        }
        return null
    }

    companion object {
        const val FRAME_MS = 16L
        val EVENTS = mapOf(
            "DaltabexOverlay" to listOf("overlayEvent"),
            "DaltabexGoogleAuth" to emptyList(),
            "DaltabexApkUpdater" to listOf("downloadProgress", "installPermissionResult"),
        )
    }
}
