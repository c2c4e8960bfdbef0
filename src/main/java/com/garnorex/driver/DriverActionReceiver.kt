/*
 * Handles the accept-trip broadcast sent by the new-trip notification's action button. It checks
 * the trip id and the stored session token, starts TrackingService, and then does the network work
 * on a background thread. That thread sends the last known location and then the accept action
 * through ApiClient, and reports the outcome through DriverNotifications. goAsync keeps the
 * broadcast alive until the thread calls finish.
 */
package com.garnorex.driver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class DriverActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DriverNotifications.ACTION_ACCEPT_TRIP) return
        val tripId = intent.getIntExtra(DriverNotifications.EXTRA_TRIP_ID, 0)
        // A missing extra reads as 0, so an absent or non-positive id stops here.
        if (tripId <= 0) return

        val store = SessionStore(context)
        if (store.token.isBlank()) {
            DriverNotifications.notifyActionResult(context, "ยังรับงานไม่ได้", "กรุณาเข้าสู่ระบบในแอปก่อน")
            return
        }

        // Tracking starts before the accept call and stays running even if that call later fails.
        ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
        // onReceive returns right away while the thread works; finish in the finally block must
        // run on every path or the broadcast stays open.
        val pendingResult = goAsync()
        thread {
            try {
                val api = ApiClient(store)
                // Runs before the accept call and swallows its own errors, so a failed ping never
                // blocks the accept.
                pushLastKnownLocation(context, api)
                api.tripAction(tripId, "accept")
                DriverNotifications.notifyActionResult(context, "รับงานแล้ว", "เริ่มเดินทางไปจุดรับ")
            } catch (e: Throwable) {
                // Shows the exception's message when it has one, otherwise a generic retry hint.
                DriverNotifications.notifyActionResult(
                    context,
                    "รับงานไม่สำเร็จ",
                    e.message ?: "กรุณาเปิดแอปแล้วลองอีกครั้ง",
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Sends the newest last-known fix, and quietly does nothing without fine-location permission,
     * without any fix, or on any error.
     */
    private fun pushLastKnownLocation(context: Context, api: ApiClient) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        try {
            val locationManager = context.getSystemService(LocationManager::class.java)
            // Providers that throw or return null drop out, and the newest fix wins: a GPS fix at
            // time 1000 and a network fix at time 2000 send the network fix.
            val lastKnownLocation = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
                ?: return
            // Speed is sent as null when the fix does not report one.
            val speed = if (lastKnownLocation.hasSpeed()) lastKnownLocation.speed else null
            api.gpsPing(lastKnownLocation.latitude, lastKnownLocation.longitude, speed)
        } catch (_: Throwable) {
        }
    }
}
