/*
 * Foreground service that keeps reporting the device position to the backend and polls the
 * driver's state for newly assigned jobs. GPS and network listener fixes, plus a repeating forced
 * ping on the main Handler, all go through sendLocation, which throttles and then posts the fix on
 * a worker thread under a short wake lock. After a successful ping it adopts the server's interval
 * and runs a state check. A separate repeating state check sets its own poll rate from the trip
 * status and can also change the GPS interval. currentIntervalMs is shared state, and every change
 * to it re-registers the listeners and reschedules the ping.
 */
package com.garnorex.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class TrackingService : Service(), LocationListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var store: SessionStore
    private lateinit var api: ApiClient
    private var locationManager: LocationManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Shared by the listeners, the periodic ping and the send throttle; server values are clamped
     * to 30 000–900 000 ms before they are stored here.
     */
    private var currentIntervalMs = 180_000L
    private var currentStatePollMs = 20_000L
    private var lastSentAtMs = 0L
    private var lastSentLocation: Location? = null
    /**
     * These drop a new send or state check while one is still running instead of queueing it; the
     * flags are cleared on worker threads and read on the main thread, hence volatile.
     */
    @Volatile private var sendingLocation = false
    @Volatile private var checkingAssignedJob = false

    private val stateCheckRunnable = object : Runnable {
        override fun run() {
            checkForAssignedJob()
            // The clamp leaves the 8 s, 15 s and 20 s poll rates chosen in statePollIntervalMs
            // unchanged.
            mainHandler.postDelayed(this, currentStatePollMs.coerceIn(8_000L, 60_000L))
        }
    }

    private val periodicPingRunnable = object : Runnable {
        override fun run() {
            // A forced send skips shouldSendLocation, so a position still goes out every interval
            // when the vehicle is stationary and the listeners stay quiet.
            sendBestLastKnownLocation(force = true)
            mainHandler.postDelayed(this, currentIntervalMs.coerceIn(30_000L, 900_000L))
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        api = ApiClient(store)
        createChannel()
        // The "tracking" channel must exist before this call, which is why createChannel runs
        // first.
        startForeground(
            1001,
            NotificationCompat.Builder(this, "tracking")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("RouteFlow EMS")
                .setContentText("กำลังส่งตำแหน่งรถ")
                .setOngoing(true)
                .build()
        )
        startGps()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startGps can run many times; it removes pending runnables before posting them, so only
        // one ping loop and one state loop stay scheduled.
        startGps()
        return START_STICKY
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(periodicPingRunnable)
        mainHandler.removeCallbacks(stateCheckRunnable)
        locationManager?.removeUpdates(this)
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    private fun startGps() {
        // Without fine location permission nothing starts, and that includes state polling.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        locationManager = getSystemService(LocationManager::class.java)
        sendBestLastKnownLocation(force = true)
        requestLocationUpdates(currentIntervalMs)
        mainHandler.removeCallbacks(periodicPingRunnable)
        mainHandler.postDelayed(periodicPingRunnable, currentIntervalMs.coerceIn(30_000L, 900_000L))
        mainHandler.removeCallbacks(stateCheckRunnable)
        mainHandler.postDelayed(stateCheckRunnable, 2_000L)
    }

    override fun onLocationChanged(location: Location) {
        sendLocation(location, force = false)
    }

    private fun sendLastKnownLocation(provider: String, force: Boolean) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        runCatching {
            // runCatching swallows any exception the provider throws, so a failed lookup just
            // sends nothing.
            locationManager?.getLastKnownLocation(provider)?.let { sendLocation(it, force) }
        }
    }

    private fun sendBestLastKnownLocation(force: Boolean) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val candidates = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull { provider ->
            runCatching { locationManager?.getLastKnownLocation(provider) }.getOrNull()
        }
        // The newest fix by timestamp wins, whichever provider it came from.
        val best = candidates.maxByOrNull { it.time }
        if (best != null) {
            sendLocation(best, force)
        } else {
            sendLastKnownLocation(LocationManager.GPS_PROVIDER, force)
            sendLastKnownLocation(LocationManager.NETWORK_PROVIDER, force)
        }
    }

    private fun sendLocation(location: Location, force: Boolean) {
        // An unforced fix must pass the throttle. A fix that arrives while a send is already
        // running is dropped.
        if (!force && !shouldSendLocation(location)) return
        if (sendingLocation) return
        sendingLocation = true
        thread {
            acquireTransientWakeLock()
            runCatching {
                val response = api.gpsPing(location.latitude, location.longitude, if (location.hasSpeed()) location.speed else null)
                // These are updated only after a successful ping, so a failed ping leaves the
                // throttle measuring from the last success.
                lastSentAtMs = System.currentTimeMillis()
                lastSentLocation = Location(location)
                // A missing interval_seconds means 900 s. For example, 10 s gives 10 000 ms, which
                // is clamped up to 30 000 ms.
                val nextInterval = (response.optLong("interval_seconds", 900L) * 1_000L).coerceIn(30_000L, 900_000L)
                if (nextInterval != currentIntervalMs) {
                    currentIntervalMs = nextInterval
                    requestLocationUpdates(currentIntervalMs)
                    mainHandler.removeCallbacks(periodicPingRunnable)
                    mainHandler.postDelayed(periodicPingRunnable, currentIntervalMs)
                }
                checkForAssignedJob()
            }
            // Both steps run whether the ping succeeded or threw.
            sendingLocation = false
            releaseTransientWakeLock()
        }
    }

    // Sends when the interval has elapsed, or when moved far enough and at least 15 s passed.
    private fun shouldSendLocation(location: Location): Boolean {
        // The first fix after start always sends.
        if (lastSentAtMs == 0L || lastSentLocation == null) return true
        val elapsed = System.currentTimeMillis() - lastSentAtMs
        if (elapsed >= currentIntervalMs.coerceIn(30_000L, 900_000L)) return true
        val moved = lastSentLocation?.distanceTo(location) ?: Float.MAX_VALUE
        // Example at the default 180 000 ms interval: moving 40 m after 20 s sends, because 40 m ≥
        // 35 m and 20 s ≥ 15 s; moving 40 m after 10 s does not.
        return moved >= movementThresholdMeters() && elapsed >= 15_000L
    }

    private fun checkForAssignedJob() {
        // With a blank token no request is made, but the state runnable keeps rescheduling itself.
        if (store.token.isBlank()) return
        if (checkingAssignedJob) return
        checkingAssignedJob = true
        thread {
            runCatching {
                val state = api.state()
                // A failure at any step skips the remaining steps, and the poll rate stays as it
                // was.
                currentStatePollMs = statePollIntervalMs(state)
                syncGpsIntervalFromState(state)
                DriverNotifications.notifyNewTrip(this, store, state)
            }
            checkingAssignedJob = false
        }
    }

    private fun requestLocationUpdates(intervalMs: Long) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Registration is posted to the main thread because this is also called from worker
        // threads, which have no Looper to deliver listener callbacks.
        mainHandler.post {
            runCatching {
                locationManager?.removeUpdates(this)
                val minDistanceM = movementThresholdMeters()
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, minDistanceM, this)
                // The network provider gets 1.5 times the distance, for example 35 m for GPS and
                // 52.5 m for network.
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, minDistanceM * 1.5f, this)
            }
        }
    }

    /**
     * Shorter intervals use smaller distances: 60 s or less gives 12 m, 180 s or less gives 35 m,
     * and anything longer gives 80 m.
     */
    private fun movementThresholdMeters(): Float = when {
        currentIntervalMs <= 60_000L -> 12f
        currentIntervalMs <= 180_000L -> 35f
        else -> 80f
    }

    /**
     * An assigned trip is polled every 8 s, the active trip stages every 15 s, and any other
     * status every 20 s.
     */
    private fun statePollIntervalMs(state: DriverState): Long = when (state.tripStatus) {
        "assigned" -> 8_000L
        "enroute_pickup", "arrived_pickup", "transporting", "arrived_hospital" -> 15_000L
        else -> 20_000L
    }

    private fun syncGpsIntervalFromState(state: DriverState) {
        // For example, 120 s becomes 120 000 ms and passes the clamp; an unchanged value returns
        // early and leaves the listeners and the ping timer untouched.
        val nextInterval = (state.gpsIntervalSeconds * 1_000L).coerceIn(30_000L, 900_000L)
        if (nextInterval == currentIntervalMs) return
        currentIntervalMs = nextInterval
        requestLocationUpdates(currentIntervalMs)
        mainHandler.removeCallbacks(periodicPingRunnable)
        mainHandler.postDelayed(periodicPingRunnable, currentIntervalMs)
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("tracking", "อัปเดตงาน RouteFlow", NotificationManager.IMPORTANCE_LOW))
    }

    private fun acquireTransientWakeLock() {
        // A lock that is still held is reused instead of a second one being created.
        if (wakeLock?.isHeld == true) return
        runCatching {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RouteFlowDriver:Tracking")
                .apply {
                    // Without reference counting one release frees the lock, and the 20 s timeout
                    // bounds how long it is held if a ping hangs.
                    setReferenceCounted(false)
                    acquire(20_000L)
                }
        }
    }

    private fun releaseTransientWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
        // The field is cleared so the next send creates a fresh lock.
        wakeLock = null
    }
}
