package com.garnorex.driver

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AlertsAndTrackingTest : DispatchTestBase() {
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    private fun lastFix(lat: Double, lng: Double) = locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })

    private fun resultTitle() = notifications.getNotification(1901)?.extras?.getString("android.title")

    @Test
    fun newTripBringsOnePopupAndOneNotificationAndThePopupAccepts() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        store.login("amb01", "amb01pass")
        launch()
        waitUntil("new-trip popup") { dialogTitle() == "มีงานใหม่" }
        val notification = notifications.getNotification(2002)
        assertEquals("driver_jobs_v3", notification.channelId)
        assertEquals("รับงาน", notification.actions.single().title)

        val popup = ShadowAlertDialog.getLatestAlertDialog()
        clickAndReload("รีเฟรช")
        assertSame("the same assignment alerts once", popup, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, notifications.size())

        clickDialog(AlertDialog.BUTTON_POSITIVE)
        waitUntil("accepted") { server.tripStatus(2) == "accepted" }
    }

    @Test
    fun assignmentKeyIsKeptOnlyOnceANotificationIsPosted() {
        store.login("amb01", "amb01pass")
        val state = ApiClient(store).state()
        assertFalse(DriverNotifications.notifyNewTrip(app, store, state))
        assertEquals("", store.lastNotifiedAssignmentKey)
        assertEquals(0, notifications.size())

        grant(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(DriverNotifications.notifyNewTrip(app, store, state))
        assertEquals("2:${state.assignedAt}", store.lastNotifiedAssignmentKey)
        assertFalse(DriverNotifications.notifyNewTrip(app, store, state))
        assertTrue("a new assignment of the same trip", DriverNotifications.notifyNewTrip(app, store, state.copy(assignedAt = "later")))
    }

    @Test
    fun acceptFromTheNotificationReachesTheServer() {
        grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        store.login("amb01", "amb01pass")
        lastFix(13.75, 100.5)
        DriverNotifications.notifyNewTrip(app, store, ApiClient(store).state())
        val accept = notifications.getNotification(2002).actions.single().actionIntent

        accept.send()
        waitUntil("accepted result") { resultTitle() == "รับงานแล้ว" }
        assertEquals("accepted", server.tripStatus(2))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("the last fix reached the server", "online", ApiClient(store).state().onlineStatus)

        accept.send()
        waitUntil("refused result") { resultTitle() == "รับงานไม่สำเร็จ" }
        assertEquals("ทำรายการ \"รับงาน\" ไม่ได้ในสถานะ รับงานแล้ว",
            notifications.getNotification(1901).extras.getString("android.text"))
    }

    @Test
    fun acceptWithoutASessionAsksToLogInAndSendsNothing() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(Intent(app, DriverActionReceiver::class.java)
            .setAction(DriverNotifications.ACTION_ACCEPT_TRIP).putExtra(DriverNotifications.EXTRA_TRIP_ID, 2))
        waitUntil("log-in-first notification") { resultTitle() == "ยังรับงานไม่ได้" }
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("assigned", server.tripStatus(2))
    }

    @Test
    fun trackingServiceGoesForegroundSendsTheLastFixAndRaisesNewTrips() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        store.login("amb01", "amb01pass")
        lastFix(13.75, 100.5)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("tracking", shadowOf(service).lastForegroundNotification.channelId)
        waitUntil("the start fix at the server") { ApiClient(store).state().onlineStatus == "online" }
        waitUntil("new-trip notification from the state check") { notifications.getNotification(2002) != null }
    }

    @Test
    fun serviceIntervalFollowsTheServer() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        store.login("amb01", "amb01pass")
        lastFix(13.75, 100.5)
        Robolectric.buildService(TrackingService::class.java).create()
        fun interval() = locations.getLocationRequests(LocationManager.GPS_PROVIDER).lastOrNull()?.intervalMillis
        waitUntil("60 s while the trip waits for the driver") { interval() == 60_000L }

        ApiClient(store).tripAction(2, "accept")
        ApiClient(store).tripAction(2, "enroute_pickup")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        waitUntil("30 s on the way, from the next state check") { interval() == 30_000L }
    }

    @Test
    fun noLocationPermissionSchedulesNothing() {
        store.login("amb01", "amb01pass")
        Robolectric.buildService(TrackingService::class.java).create()
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertTrue(shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime.isZero)
    }
}
