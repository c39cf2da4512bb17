/*
 * Builds the overlay's ongoing notification and the channel it posts to. Tapping the content opens
 * MainActivity, and each action button sends an intent to OverlayForegroundService. The locked,
 * collapsed and playing flags choose the text and buttons. notifyUpdated rebuilds the notification
 * and reposts it under one fixed id, so each state change replaces the shown notification.
 */
package com.daltabex.app.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.daltabex.app.MainActivity
import com.daltabex.app.R

/** Builds the overlay's ongoing notification and the intents for its service actions. */
class OverlayNotificationHelper(private val context: Context) {

    /**
     * Returns early below Android O, where channels do not exist. Because buildNotification calls
     * this first, building never depends on an earlier setup call.
     */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Without a NotificationManager, no channel is created and nothing is reported.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                OverlayConstants.CHANNEL_ID,
                "Daltabex overlay",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while the floating script reader is active"
                setShowBadge(false)
            },
        )
    }

    fun buildNotification(locked: Boolean, collapsed: Boolean, playing: Boolean = false): Notification {
        ensureChannel()
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        val openPending = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            pendingImmutable(),
        )
        // Each PendingIntent gets its own request code from 1 to 5, so none of them replaces
        // another.
        val stopPending = servicePendingIntent(OverlayConstants.ACTION_STOP, 1)
        val showPending = servicePendingIntent(OverlayConstants.ACTION_EXPAND, 2)
        val unlockPending = servicePendingIntent(OverlayConstants.ACTION_UNLOCK, 3)
        val hidePending = servicePendingIntent(OverlayConstants.ACTION_COLLAPSE, 4)
        val playPausePending = PendingIntent.getService(
            context,
            5,
            Intent(context, OverlayForegroundService::class.java).apply {
                action = OverlayConstants.ACTION_SET_PLAYING
                // The extra carries the opposite state: when playing is true, the button sends
                // false, which pauses.
                putExtra(OverlayConstants.EXTRA_PLAYING, !playing)
            },
            pendingImmutable(),
        )

        // Collapsed wins over locked. With both true the text reads "Collapsed to edge tab", while
        // the Unlock action is still added below.
        val text = when {
            collapsed -> "Collapsed to edge tab"
            locked -> "Locked \u2014 touches pass through"
            else -> "Reading over other apps"
        }

        val builder = NotificationCompat.Builder(context, OverlayConstants.CHANNEL_ID)
            .setContentTitle("Daltabex overlay")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_overlay_notification)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Stop", stopPending)
            .addAction(
                0,
                if (collapsed) "Show" else "Hide",
                if (collapsed) showPending else hidePending,
            )
            .addAction(0, if (playing) "Pause" else "Play", playPausePending)

        // This gives four action buttons when locked and three otherwise.
        if (locked) {
            builder.addAction(0, "Unlock overlay", unlockPending)
        }
        return builder.build()
    }

    /**
     * Uses the same NOTIFICATION_ID so the new notification replaces the old one. When playing is
     * omitted it is false, so the button shows Play.
     */
    fun notifyUpdated(locked: Boolean, collapsed: Boolean, playing: Boolean = false) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(OverlayConstants.NOTIFICATION_ID, buildNotification(locked, collapsed, playing))
    }

    private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            context,
            requestCode,
            Intent(context, OverlayForegroundService::class.java).apply { this.action = action },
            pendingImmutable(),
        )

    /**
     * FLAG_UPDATE_CURRENT puts the newest extras into an existing PendingIntent, which keeps the
     * play/pause value current across rebuilds.
     */
    private fun pendingImmutable(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    companion object {
        /**
         * Plain service intents with the same actions, for callers that start the service directly
         * rather than through the notification.
         */
        fun buildStopIntent(context: Context): Intent =
            Intent(context, OverlayForegroundService::class.java).apply {
                action = OverlayConstants.ACTION_STOP
            }

        fun buildShowControlsIntent(context: Context): Intent =
            Intent(context, OverlayForegroundService::class.java).apply {
                action = OverlayConstants.ACTION_EXPAND
            }

        fun buildUnlockIntent(context: Context): Intent =
            Intent(context, OverlayForegroundService::class.java).apply {
                action = OverlayConstants.ACTION_UNLOCK
            }
    }
}
