/*
 * Builds and posts driver notifications on one high-importance channel. notifyNewTrip alerts on a
 * newly assigned trip with an open-app tap and an accept action that DriverActionReceiver handles.
 * It skips duplicates by comparing a trip-and-assignment key saved in SessionStore.
 * notifyActionResult posts the accept outcome. Both post nothing when notification permission is
 * missing on Android 13+, and both register the channel before posting.
 */
package com.garnorex.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object DriverNotifications {
    /**
     * DriverActionReceiver matches on this action and reads this extra, so both sides must keep
     * the same values.
     */
    const val ACTION_ACCEPT_TRIP = "com.garnorex.driver.action.ACCEPT_TRIP"
    const val EXTRA_TRIP_ID = "trip_id"
    /**
     * Android keeps a channel's sound and vibration once it exists, so changing createJobChannel's
     * settings only takes effect under a new id.
     */
    private const val JOB_CHANNEL_ID = "driver_jobs_v3"

    /**
     * Returns true only when a notification was actually posted.
     */
    fun notifyNewTrip(context: Context, store: SessionStore, state: DriverState): Boolean {
        val tripId = state.tripId ?: return false
        if (state.tripStatus != "assigned") return false

        // Trip 42 with a null assignedAt gives "42:", and a new assignedAt for the same trip gives
        // a new key, so a reassignment alerts again.
        val assignmentKey = "$tripId:${state.assignedAt.orEmpty()}"
        // Repeated calls for the same assignment stop here.
        if (store.lastNotifiedAssignmentKey == assignmentKey) return false

        // Returns before saving the key, so a later call can still alert once permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false

        createJobChannel(context)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the trip id as request code keeps each trip's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another trip's intent.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            tripId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val acceptIntent = Intent(context, DriverActionReceiver::class.java).apply {
            action = ACTION_ACCEPT_TRIP
            putExtra(EXTRA_TRIP_ID, tripId)
        }
        // Same per-trip request code; the trip id extra carries through to DriverActionReceiver.
        val acceptPendingIntent = PendingIntent.getBroadcast(
            context,
            tripId,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        // Null or blank labels fall back to a dash and a default word.
        val destination = state.destinationLabel?.takeIf { it.isNotBlank() } ?: "-"
        val caseTypeLabel = state.caseTypeLabel?.takeIf { it.isNotBlank() } ?: "งาน"
        val notification = NotificationCompat.Builder(context, JOB_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("มีงานใหม่: $caseTypeLabel")
            .setContentText("${state.tripNo ?: "-"} - $destination")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "ประเภท: $caseTypeLabel\nเลขงาน: ${state.tripNo ?: "-"}\nจุดรับ: ${state.pickupAddress ?: "-"}\nปลายทาง: $destination",
                ),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVibrate(longArrayOf(0, 500, 180, 500))
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .addAction(android.R.drawable.ic_menu_send, "รับงาน", acceptPendingIntent)
            .build()

        // The id is offset by trip id, so trip 15 posts as 2015: each trip gets its own
        // notification, and a repeat for the same trip replaces it.
        manager.notify(2000 + tripId, notification)
        // Saved only after posting, so every early return leaves the stored key unchanged.
        store.lastNotifiedAssignmentKey = assignmentKey
        return true
    }

    /**
     * Posts a plain title-and-message notification, or nothing when permission is missing on
     * Android 13+.
     */
    fun notifyActionResult(context: Context, title: String, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        createJobChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        val notification = NotificationCompat.Builder(context, JOB_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .build()
        // A fixed id, so each new result replaces the previous one.
        manager.notify(1901, notification)
    }

    /**
     * Registering an existing channel id again does not reset its sound or vibration, so this is
     * safe to call before every post.
     */
    private fun createJobChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            JOB_CHANNEL_ID,
            "แจ้งเตือนงานใหม่",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "แจ้งเตือนเมื่อศูนย์สั่งการจ่ายงานให้รถ"
            enableVibration(true)
            // The pattern waits 0 ms, vibrates 500 ms, pauses 180 ms, then vibrates 500 ms.
            vibrationPattern = longArrayOf(0, 500, 180, 500)
            setSound(soundUri, audioAttributes)
        }
        manager.createNotificationChannel(channel)
    }
}
