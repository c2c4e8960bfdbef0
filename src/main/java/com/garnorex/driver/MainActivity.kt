/*
 * Runs the whole app in one activity that builds every screen in code inside a scrolling vertical
 * root: login, the driver's job screen, trip history and an admin/dispatcher dashboard. On start
 * it picks the screen from the stored token and role. Network calls go through ApiClient on plain
 * background threads, and results return to the UI with runOnUiThread. The driver screen keeps the
 * latest DriverState and polls for it with a main-thread Handler at a server-given interval. Each
 * new state is compared with the previous one to raise new-job and job-removed popups, and every
 * trip action except refusal needs an evidence photo before it is posted.
 */
package com.garnorex.driver

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {

    /**
     * Vertical container inside the ScrollView. Every screen clears it and rebuilds it, with the
     * logo header always added first.
     */
    private lateinit var root: LinearLayout
    /**
     * Created in onCreate before api, because the ApiClient is built from it.
     */
    lateinit var store: SessionStore
    /**
     * Replaced with a new ApiClient when the server address is saved, so later requests use a
     * client built after the change.
     */
    lateinit var api: ApiClient

    /**
     * Set once TrackingService has been started, and reset when the admin screen opens or on
     * logout. The driver action bar reads it only to choose its status line.
     */
    private var trackingStarted = false
    /**
     * Set when startTracking had to ask for location permission. The permission callback then
     * starts tracking if the location grant arrives.
     */
    private var startGpsAfterPermission = false
    /**
     * Guards against stacking update dialogs, both from repeated checkAppUpdate calls and from the
     * recheck after a forced update.
     */
    private var updateDialogShowing = false
    /**
     * Trip id and action name waiting for the camera result. Set in takePhoto and read by
     * photoLauncher's callback.
     */
    private var pendingAction: Pair<Int, String>? = null
    /**
     * Cache file the camera writes into for the pending action, and the photo sent with it.
     */
    private var pendingPhotoFile: File? = null
    /**
     * Latest state from api.state(). Null until the first successful load, and not cleared on
     * logout by this class.
     */
    private var state: DriverState? = null
    /**
     * Ids of trips the driver completed or refused on this device. maybeShowTripRemovedPopup
     * consumes an id so that trip's disappearance raises no "reassigned" popup.
     */
    private val locallyClearedTripIds = mutableSetOf<Int>()

    // ── สีหลัก ────────────────────────────────────────────────────
    private val blue   = Color.rgb(20,  116, 220)
    private val teal   = Color.rgb(8,   145, 130)
    private val red    = Color.rgb(220, 38,  38)
    private val orange = Color.rgb(234, 88,  12)
    private val ink    = Color.rgb(15,  23,  42)
    private val muted  = Color.rgb(71,  85,  105)
    private val line   = Color.rgb(203, 213, 225)
    private val bg     = Color.rgb(244, 248, 252)   // พื้นหลังสว่าง

    /**
     * A blank token means no session, so permissions are requested and login is shown. Otherwise
     * the stored role chooses between the admin and driver screens without a new login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before ApiClient, which takes the store.
        store = SessionStore(this)
        api   = ApiClient(store)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(28))
            setBackgroundColor(bg)
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(bg)
            addView(root)
        })

        // Permissions are requested here only on the login path. A driver with a saved session is
        // asked later, when startTracking finds location missing.
        if (store.token.isBlank()) {
            requestPermissions()
            showLogin()
        } else {
            when (store.userRole) {
                "admin", "dispatcher" -> showAdmin()
                else -> showDriver(true)
            }
        }
        // Runs on every start, whatever screen is shown.
        checkAppUpdate()
    }

    // ─── การอนุญาต ──────────────────────────────────────────────
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val locationOk = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        // ถ้ารอสิทธิ์ตำแหน่งเพื่อเริ่ม GPS อยู่และได้สิทธิ์แล้ว ให้เริ่ม GPS ทันที
        if (startGpsAfterPermission && locationOk && store.token.isNotBlank()) {
            // The launcher is a property initializer, so it registers while the activity is
            // constructed, before it is started, as the Activity Result API requires. The flag is
            // cleared before tracking starts, so a later unrelated permission result does not
            // start tracking again. locationOk also accepts a grant that already existed, because
            // the result map only covers this request.
            startGpsAfterPermission = false
            startTracking(false)
        }
    }

    /**
     * Asks for fine and coarse location and the camera together. Notification permission is added
     * only on Android 13 (TIRAMISU) and above, where it is a runtime permission.
     */
    private fun requestPermissions() {
        val list = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list += Manifest.permission.POST_NOTIFICATIONS
        permLauncher.launch(list.toTypedArray())
    }

    // ─── หน้าเข้าสู่ระบบ ────────────────────────────────────────
    private fun showLogin() {
        // Cancels any queued state poll and marks the driver screen as gone, so a state answer
        // still in flight is not drawn over the login form.
        statePollHandler.removeCallbacks(statePollRunnable)
        driverScreenShown = false
        root.removeAllViews()
        // The returned logo view gets the long-press that opens the hidden server settings.
        val logo = addLogoHeader("RouteFlow EMS", "เข้าสู่ระบบ")
        // กดค้างที่โลโก้เพื่อตั้งค่าเซิร์ฟเวอร์
        logo.setOnLongClickListener {
            showServerSettingsDialog()
            true
        }

        val card = addCard()
        addText(card, "เข้าสู่ระบบ", 20, true)
        addSmallText(card, "บัญชีรถจะเข้าโหมดคนขับ ส่วน admin/ศูนย์สั่งการจะเข้าโหมดจัดการ EMS")

        val userInput = addInput(card, "ชื่อผู้ใช้", "")
        val passInput = addInput(card, "รหัสผ่าน", "").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        // The lambda ignores its View argument. All the work happens off the main thread, because
        // login and me() are network calls.
        addButton(card, "เข้าสู่ระบบและเริ่มส่ง GPS", blue) {
            thread {
                try {
                    // Any exception from login or me() falls to the catch below and shows its
                    // message, so the screen stays on login.
                    store.login(userInput.text.toString(), passInput.text.toString())
                    val me = api.me()
                    // toast posts to the UI thread itself, so it can be called from this worker
                    // thread.
                    toast("ยินดีต้อนรับ ${me.userName}")
                    runOnUiThread {
                        // Routes by the role returned by the server, the same rule onCreate
                        // applies to the stored role. A driver login also asks to start GPS at
                        // once.
                        if (me.role == "admin" || me.role == "dispatcher") showAdmin()
                        else showDriver(true)
                    }
                } catch (e: Throwable) {
                    toast(e.message ?: "เข้าสู่ระบบไม่สำเร็จ")
                }
            }
        }
    }

    /**
     * Prefills the current base URL. The value is saved exactly as typed, with no check of its
     * form.
     */
    private fun showServerSettingsDialog() {
        val input = EditText(this).apply {
            setText(store.baseUrl)
            hint = "https://server.example"
            setSingleLine(true)
            textSize = 16f
        }
        AlertDialog.Builder(this)
            .setTitle("ตั้งค่าเซิร์ฟเวอร์")
            .setMessage("ใช้เฉพาะตอนทดสอบหรือย้ายเซิร์ฟเวอร์")
            .setView(input)
            .setPositiveButton("บันทึก") { _, _ ->
                store.baseUrl = input.text.toString()
                // Rebuilt so that later calls go through a client created from the updated store.
                api = ApiClient(store)
                toast("บันทึกเซิร์ฟเวอร์แล้ว")
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Returns early while an update dialog is already up. The version request and comparison run
     * on a background thread, and any failure, such as no network, is ignored silently.
     */
    private fun checkAppUpdate() {
        if (updateDialogShowing) return
        thread {
            try {
                val info = api.appVersion()
                // versionCode ของแอปที่ติดตั้งอยู่
                val current = BuildConfig.VERSION_CODE
                val forceNeeded = current < info.minRequiredVersionCode || info.forceUpdate
                val softNeeded = current < info.latestVersionCode
                // The dialog is shown only when one of the two conditions holds. Otherwise nothing
                // is shown.
                if (forceNeeded || softNeeded) runOnUiThread { showUpdateDialog(info, forceNeeded) }
            } catch (_: Throwable) {}
        }
    }

    /**
     * The flag is checked again here, because two background checks can both pass checkAppUpdate's
     * guard before either dialog is shown.
     */
    private fun showUpdateDialog(info: AppVersionInfo, forceNeeded: Boolean) {
        if (updateDialogShowing) return
        updateDialogShowing = true
        val msg = buildString {
            append("มีแอปเวอร์ชันใหม่ ${info.latestVersionName}")
            if (forceNeeded) append("\nกรุณาอัปเดตก่อนใช้งานต่อ")
            if (info.releaseNotes.isNotBlank()) append("\n\n").append(info.releaseNotes)
        }
        // A forced update has no "later" button and cannot be cancelled with back or an outside
        // tap. The only way out is the update button.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (forceNeeded) "ต้องอัปเดตแอป" else "มีอัปเดตใหม่")
            .setMessage(msg)
            .setPositiveButton("อัปเดต") { _, _ ->
                updateDialogShowing = false
                // Clearing the flag first lets the recheck below open a fresh dialog. For a forced
                // update the dialog therefore comes back while the installed version is still too
                // old.
                openWebLink(info.apkUrl)
                if (forceNeeded) checkAppUpdate()
            }
            .apply {
                // The negative button exists only for optional updates, and it clears the guard
                // flag.
                if (!forceNeeded) setNegativeButton("ไว้ภายหลัง") { _, _ -> updateDialogShowing = false }
            }
            .create()
        dialog.setCancelable(!forceNeeded)
        // The cancel listener covers back or outside taps on an optional update, which would
        // otherwise leave the flag stuck at true.
        dialog.setOnCancelListener { updateDialogShowing = false }
        dialog.show()
    }

    // ─── หน้าคนขับ ──────────────────────────────────────────────
    fun showDriver(autoStartGps: Boolean = false) {
        // Set before anything else, so the state load below is allowed to render and to schedule
        // its next poll.
        driverScreenShown = true
        // The logo header and this action bar become root children 0 and 1. renderState and
        // renderStateError keep those two and replace everything after them.
        root.removeAllViews()
        addLogoHeader("RouteFlow EMS", "งานของฉันและสถานะรถ")
        val actionBar = addCard()
        actionBar.setPadding(dp(14), dp(12), dp(14), dp(12))
        addText(actionBar, "สถานะรถ", 16, true)
        addSmallText(actionBar, if (trackingStarted) "พร้อมอัปเดตงาน" else "พร้อมใช้งานหลังเข้าสู่ระบบ")
        addSmallText(actionBar, "ระบบจะอัปเดตข้อมูลเท่าที่จำเป็นตามสถานะงาน เพื่อลดการใช้แบตเตอรี่")
        val quickActions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actionBar.addView(quickActions, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(2), 0, 0) })
        // A manual refresh passes no scheduleNext, so it adds no second poll chain.
        addCompactButton(quickActions, "รีเฟรช", blue, 1f) { loadState() }
        addCompactButton(quickActions, "ประวัติ", orange, 1f) { showHistory() }
        addSmallTextButton(actionBar, "ออกจากระบบ") { logoutDriver() }
        // Starts the poll chain: when this load finishes on the driver screen it schedules the
        // next one.
        loadState(true)
        // With autoStartGps false, as when returning from history, tracking is not restarted.
        if (autoStartGps) startTracking(false)
    }

    // ─── หน้าแอดมิน ─────────────────────────────────────────────
    fun showAdmin() {
        // Admin accounts do not send GPS, so the tracking service is stopped and the driver poll
        // is cancelled before the dashboard loads.
        stopService(Intent(this, TrackingService::class.java))
        trackingStarted = false
        statePollHandler.removeCallbacks(statePollRunnable)
        driverScreenShown = false
        root.removeAllViews()
        addLogoHeader("RouteFlow EMS", "จัดการ EMS บนมือถือ")

        val loading = addCard()
        addText(loading, "กำลังโหลดข้อมูลศูนย์สั่งการ...", 20, true)

        // Shows a loading card first, then fetches the dashboard off the main thread. On failure
        // the screen is rebuilt with a retry button that reruns this whole method.
        thread {
            try {
                val dashboard = api.adminDashboard()
                runOnUiThread { renderAdminDashboard(dashboard) }
            } catch (e: Throwable) {
                runOnUiThread {
                    root.removeAllViews()
                    addLogoHeader("RouteFlow EMS", "จัดการ EMS บนมือถือ")
                    val card = addCard()
                    addText(card, "โหลดข้อมูล EMS ไม่สำเร็จ", 20, true)
                    addSmallText(card, e.message ?: "เกิดข้อผิดพลาด")
                    addButton(card, "ลองใหม่", blue) { showAdmin() }
                    addButton(card, "ออกจากระบบ", red) { performLogout() }
                }
            }
        }
    }

    /**
     * Replaces the loading card with the full dashboard. The refresh button reruns showAdmin,
     * which fetches again.
     */
    private fun renderAdminDashboard(d: AdminDashboard) {
        root.removeAllViews()
        addLogoHeader("RouteFlow EMS", "จัดการ EMS บนมือถือ")

        val header = addCard()
        addText(header, "ศูนย์สั่งการ", 22, true)
        addSmallText(header, "${d.userName} / ${d.role}")
        val quick = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        header.addView(quick)
        addCompactButton(quick, "รีเฟรช", blue, 1f) { showAdmin() }
        addCompactButton(quick, "ออก", red, 1f) { performLogout() }

        addCard().apply {
            addText(this, "ภาพรวม", 20, true)
            // Counts missing from the server map show as 0. For example, no "total_vehicles" key
            // gives "3 / 0" when 3 are online.
            addLabelValue(this, "รถออนไลน์", "${d.counts["online_vehicles"] ?: 0} / ${d.counts["total_vehicles"] ?: 0}")
            addLabelValue(
                this,
                "รถพยาบาล / รถยก / รถสไลด์",
                "${d.counts["online_ambulance_vehicles"] ?: 0} / ${d.counts["online_tow_vehicles"] ?: 0} / ${d.counts["online_slide_vehicles"] ?: 0}"
            )
            addLabelValue(
                this,
                "งานรอจ่าย / จ่ายแล้ว / กำลังทำ",
                "${d.counts["pending_trips"] ?: 0} / ${d.counts["assigned_trips"] ?: 0} / ${d.counts["active_trips"] ?: 0}"
            )
        }

        addCard().apply {
            addText(this, "เมนูจัดการ", 20, true)
            // Each menu entry opens a server-supplied web link. A missing key gives null, and
            // openWebLink then shows a toast instead of opening anything.
            addButton(this, "+ เคสรถพยาบาล", blue) { openWebLink(d.links["create_ambulance"]) }
            addButton(this, "+ เคสรถยก", teal) { openWebLink(d.links["create_tow"]) }
            addButton(this, "+ เคสรถสไลด์", orange) { openWebLink(d.links["create_slide"]) }
            addButton(this, "จัดการรถ", blue) { openWebLink(d.links["vehicles"]) }
            addButton(this, "+ เพิ่มรถ", teal) { openWebLink(d.links["create_vehicle"]) }
        }

        addCard().apply {
            addText(this, "งานรอจ่ายล่าสุด", 20, true)
            if (d.pendingTrips.isEmpty()) addEmpty(this, "ยังไม่มีงานรอจ่าย")
            // Only the first 10 pending trips are listed. The empty message is added before the
            // loop, which then adds nothing.
            d.pendingTrips.take(10).forEach { t ->
                addDivider(this)
                addText(this, t.tripNo, 17, true)
                // Case colours: tow is blue, slide is orange, and any other type, ambulance
                // included, is red. The same mapping is used on every screen.
                addChip(this, t.caseTypeLabel, when (t.caseType) { "tow" -> blue; "slide" -> orange; else -> red })
                addChip(this, t.statusLabel, blue)
                val label = if (t.caseType == "ambulance") "ผู้ป่วย/ผู้ประสานงาน" else "ลูกค้า"
                addLabelValue(this, label, t.customerName.ifBlank { "-" })
                addLabelValue(this, "จุดรับ", t.pickupAddress.ifBlank { "-" })
                addLabelValue(this, "ปลายทาง", t.destinationLabel.ifBlank { "-" })
            }
        }

        addCard().apply {
            addText(this, "รถออนไลน์/ล่าสุด", 20, true)
            if (d.vehicles.isEmpty()) addEmpty(this, "ยังไม่มีรถในระบบ")
            // Lists at most 12 vehicles. The online chip is teal only for the exact status
            // "online".
            d.vehicles.take(12).forEach { v ->
                addDivider(this)
                addText(this, "${v.vehicleCode} / ${v.plateNo}", 17, true)
                addChip(this, v.vehicleTypeLabel, when (v.vehicleType) { "tow" -> blue; "slide" -> orange; else -> red })
                addChip(this, v.onlineStatusLabel, if (v.onlineStatus == "online") teal else red)
                addSmallText(this, v.displayName.ifBlank { "-" })
                addSmallText(this, "สถานะ: ${v.statusLabel} / GPS ล่าสุด: ${v.lastSeenAt.ifBlank { "-" }}")
                // The job/distance line appears only when at least one of the two values is
                // present. A missing one shows as "-".
                if (v.currentTripNo.isNotBlank() || v.missionDistanceLabel.isNotBlank()) {
                    addSmallText(this, "งาน: ${v.currentTripNo.ifBlank { "-" }} / ระยะ: ${v.missionDistanceLabel.ifBlank { "-" }}")
                }
            }
        }
    }

    // ─── ข้อมูลสถานะ ─────────────────────────────────────────────
    // ไม่ซ้อน request และเว้นระยะการดึงตามค่าที่ได้จาก API
    private var loadingState = false
    // Set while the driver screen is shown. A state answer that arrives on another screen is not
    // drawn there and schedules no poll.
    private var driverScreenShown = false
    /**
     * Bound to the main looper, so the poll runs on the UI thread and can safely check
     * driverScreenShown and start loadState.
     */
    private val statePollHandler = Handler(Looper.getMainLooper())
    /**
     * Each run starts a load with scheduleNext, and that load schedules the following run, forming
     * a chain. It stops once the token is blank.
     */
    private val statePollRunnable = object : Runnable {
        override fun run() {
            if (store.token.isNotBlank()) loadState(true)
        }
    }

    /**
     * Any queued poll is removed first, so there is only ever one pending run.
     */
    private fun scheduleStatePoll() {
        statePollHandler.removeCallbacks(statePollRunnable)
        if (store.token.isBlank()) return
        // Server seconds become milliseconds, clamped to 5–120 s. For example, 3 gives 5000 ms, 30
        // gives 30000 ms, 600 gives 120000 ms, and no state yet gives the default of 10 s.
        val delay = ((state?.stateRefreshSeconds ?: 10L) * 1000L).coerceIn(5_000L, 120_000L)
        statePollHandler.postDelayed(statePollRunnable, delay)
    }

    /**
     * Fetches driver state off the main thread and applies it on the UI thread. A call made while
     * a load is in flight returns at once, and its scheduleNext is not applied.
     */
    private fun loadState(scheduleNext: Boolean = false) {
        if (loadingState) return
        loadingState = true
        thread {
            try {
                // The previous state is captured before it is overwritten, so the removed-trip
                // check can compare the two.
                val oldState = state
                val newState = api.state()
                state = newState
                // The flag is cleared on the UI thread, the same thread that checks it in later
                // calls.
                runOnUiThread {
                    loadingState = false
                    // The state is always stored, but it is drawn only while the driver screen is
                    // up. On history or admin it is just kept.
                    if (driverScreenShown) renderState()
                    // The removed-trip check runs before the new-trip popup. A trip swap can
                    // therefore show both dialogs in one load.
                    maybeShowTripRemovedPopup(oldState, newState)
                    // แจ้งเตือนงานใหม่
                    DriverNotifications.notifyNewTrip(this, store, newState)
                    maybeShowNewTripPopup(newState)
                    // The next poll is scheduled only if the driver screen is still shown after
                    // the answer arrives, so leaving the screen ends the chain.
                    if (scheduleNext && driverScreenShown) scheduleStatePoll()
                }
            } catch (e: Throwable) {
                // A failure still schedules the next poll on the driver screen, so polling keeps
                // retrying after network errors.
                runOnUiThread {
                    loadingState = false
                    if (driverScreenShown) renderStateError(e.message ?: "โหลดข้อมูลไม่สำเร็จ")
                    if (scheduleNext && driverScreenShown) scheduleStatePoll()
                }
                // The error also shows as a toast, even when the driver screen is not up.
                toast(e.message ?: "โหลดข้อมูลไม่สำเร็จ")
            }
        }
    }

    /**
     * Keeps root children 0 and 1, the logo header and action bar, and replaces the rest with an
     * error card. Its retry does a single load without scheduling a poll.
     */
    private fun renderStateError(message: String) {
        while (root.childCount > 2) root.removeViewAt(2)
        val c = addCard()
        addText(c, "โหลดข้อมูลรถหรืองานไม่สำเร็จ", 22, true)
        addSmallText(c, message)
        addSmallText(c, "ตรวจสอบที่อยู่เซิร์ฟเวอร์ Wi-Fi แล้วลองเข้าสู่ระบบใหม่")
        addButton(c, "ลองใหม่", blue) { loadState() }
        addButton(c, "ออกจากระบบเพื่อตั้งค่าเซิร์ฟเวอร์", red) { logoutDriver() }
    }

    private fun logoutDriver() {
        val current = state
        // With a trip still assigned, logout first asks for confirmation, since the dialog warns
        // the trip goes back to dispatch. With no trip, logout runs at once.
        if (current?.tripId != null) {
            AlertDialog.Builder(this)
                .setTitle("มีงานค้างอยู่")
                .setMessage("ถ้าออกจากระบบตอนนี้ งาน ${current.tripNo ?: ""} จะถูกส่งกลับไปรอศูนย์สั่งการจ่ายรถใหม่ทันที ยืนยันออกจากระบบหรือไม่?")
                .setPositiveButton("ยืนยันออกจากระบบ") { _, _ -> performLogout() }
                .setNegativeButton("ยกเลิก", null)
                .show()
        } else {
            performLogout()
        }
    }

    /**
     * Stops the tracking service and polling right away. The server logout runs on a background
     * thread and its errors are ignored, so local logout always completes.
     */
    fun performLogout() {
        stopService(Intent(this, TrackingService::class.java))
        statePollHandler.removeCallbacks(statePollRunnable)
        thread {
            try { api.logout() } catch (_: Throwable) {}
            runOnUiThread {
                trackingStarted = false
                // The store is cleared only after the logout request has finished, so that request
                // runs while the session is still stored.
                store.clear()
                showLogin()
            }
        }
    }

    /**
     * Draws the vehicle card and the trip card below the fixed header and action bar. It does
     * nothing if no state has been loaded yet.
     */
    private fun renderState() {
        while (root.childCount > 2) root.removeViewAt(2)
        val s = state ?: return

        val statusCard = addCard()
        addText(statusCard, s.vehicleText, 22, true)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(8), 0, dp(4))
        }
        statusCard.addView(row)
        addChip(row, s.vehicleTypeLabel.ifBlank { "รถ" }, when (s.vehicleType) { "tow" -> blue; "slide" -> orange; else -> red })
        addChip(row, vehicleStatusLabel(s.vehicleStatus), if (s.vehicleStatus == "offline") red else blue)
        addChip(row, onlineStatusLabel(s.onlineStatus), if (s.onlineStatus == "online") teal else red)
        addSmallText(statusCard, "GPS ล่าสุด: ${s.lastSeenAt.ifBlank { "-" }}")
        addSmallText(statusCard, trackingPolicyText(s))

        addCard().apply {
            addText(this, "งานของฉัน", 22, true)
            // This return leaves renderState itself, because apply is inline. With no trip, only
            // the empty message is shown.
            if (s.tripId == null) { addEmpty(this, "ยังไม่มีงานที่จ่ายให้รถคันนี้"); return }
            addText(this, s.tripNo ?: "-", 20, true)
            if (!s.caseTypeLabel.isNullOrBlank()) addChip(
                this, s.caseTypeLabel, when (s.caseType) { "tow" -> blue; "slide" -> orange; else -> red }
            )
            addChip(this, tripStatusLabel(s.tripStatus, s.tripStatusLabel), blue)
            addDivider(this)
            s.scheduledPickupAt?.takeIf { it.isNotBlank() }?.let { addLabelValue(this, "เวลานัดรับ", it) }
            if (s.caseType == "ambulance") {
                s.serviceTypeLabel?.takeIf { it.isNotBlank() }?.let { svc ->
                    val extra = if (s.allowIntermediateJobs) " / รับงานแทรกได้" else ""
                    addLabelValue(this, "รูปแบบงาน", svc + extra)
                }
            }
            addLabelValue(this, "จุดรับ", s.pickupAddress ?: "-")
            // A map button appears only when both coordinates are present.
            s.pickupLat?.let { lat -> s.pickupLng?.let { lng ->
                addButton(this, "เปิดแผนที่จุดรับ", blue) { openMap(lat, lng) }
            }}
            addLabelValue(this, "ปลายทาง", s.destinationLabel ?: "-")
            s.destinationLat?.let { lat -> s.destinationLng?.let { lng ->
                addButton(this, "เปิดแผนที่ปลายทาง", teal) { openMap(lat, lng) }
            }}
            // Uses the patient detail text if it is non-blank, and otherwise falls back to the
            // case note. The label depends on whether the case is an ambulance case.
            val extraInfo = s.patientDetailText?.takeIf { it.isNotBlank() } ?: s.caseNote
            if (!extraInfo.isNullOrBlank()) {
                val label = if (s.caseType == "ambulance") "ข้อมูลผู้ป่วย" else "ข้อมูลรถลูกค้า"
                addLabelValue(this, label, extraInfo)
            }
            addDivider(this)
            if (s.actions.isEmpty()) addEmpty(this, "ยังไม่มีปุ่มสำหรับสถานะนี้")
            // One button is added for each server-provided (action, label) pair, in the server's
            // order.
            s.actions.forEach { (action, label) ->
                addButton(this, actionLabel(action, label), actionColor(action)) {
                    // tid is taken from the state this card was drawn from, not from a newer state
                    // loaded after the card was drawn.
                    val tid = s.tripId ?: return@addButton
                    // Refusal only asks for confirmation and sends no photo. Every other action
                    // opens the camera first, and is posted only if a photo is taken.
                    if (action == "driver_cancel") confirmDriverCancel(tid, action)
                    else takePhoto(tid, action)
                }
            }
        }
    }

    /**
     * Shows the new-job popup only for a trip in "assigned" status, at most once per assignment
     * key.
     */
    private fun maybeShowNewTripPopup(s: DriverState) {
        val tripId = s.tripId ?: return
        if (s.tripStatus != "assigned") return
        // แสดง popup ครั้งเดียวต่อการจ่ายงานแต่ละครั้ง
        val assignmentKey = "$tripId:${s.assignedAt ?: ""}"
        // The key is kept in the store, so it outlives this screen.
        if (store.lastPopupAssignmentKey == assignmentKey) return
        // Checked before the key is saved, so a dialog that cannot be shown does not use up the
        // popup.
        if (isFinishing || isDestroyed) return
        // The key is saved before the dialog opens, so the next poll of the same assignment does
        // not show it twice.
        store.lastPopupAssignmentKey = assignmentKey
        alertNewJob()
        AlertDialog.Builder(this)
            .setTitle("มีงานใหม่")
            .setMessage(
                "ประเภท: ${s.caseTypeLabel ?: "-"}\n" +
                "เลขงาน: ${s.tripNo ?: "-"}\n" +
                "จุดรับ: ${s.pickupAddress ?: "-"}\n" +
                "ปลายทาง: ${s.destinationLabel ?: "-"}"
            )
            .setPositiveButton("รับงาน") { _, _ -> runAction(tripId, "accept", null) }
            .setNegativeButton("ดูงานก่อน", null)
            .show()
    }

    /**
     * Fires only when the previous state had a trip and the new one has none, and the driver did
     * not clear that trip on this device.
     */
    private fun maybeShowTripRemovedPopup(previous: DriverState?, current: DriverState) {
        val oldTripId = previous?.tripId ?: return
        if (current.tripId != null) return
        // งานที่คนขับปิดหรือปฏิเสธเองไม่ต้องแจ้ง
        if (locallyClearedTripIds.remove(oldTripId)) return
        // An id removed just above stays removed even if the popup is skipped here because the
        // activity is closing.
        if (isFinishing || isDestroyed) return
        alertNewJob()
        AlertDialog.Builder(this)
            .setTitle("งานถูกเปลี่ยนรถ")
            .setMessage("งาน ${previous.tripNo ?: oldTripId.toString()} ถูกส่งกลับให้ศูนย์สั่งการหรือเปลี่ยนไปให้รถคันอื่นแล้ว")
            .setPositiveButton("รับทราบ", null)
            .show()
    }

    /**
     * Uses the same vibration and sound for new-job and removed-job alerts.
     */
    private fun alertNewJob() {
        vibrateNewJob()
        playNotificationSound()
    }

    private fun vibrateNewJob() {
        try {
            // Android waveform timings start with an off period: wait 0 ms, buzz 700, pause 180,
            // buzz 700, pause 180, buzz 900. The -1 repeat index plays it once.
            val pattern = longArrayOf(0L, 700L, 180L, 700L, 180L, 900L)
            // VibratorManager exists only from Android 12 (S). Older versions ask for Vibrator
            // directly. Any failure is ignored, so the alert just goes without vibration.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                getSystemService(Vibrator::class.java)
            }
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Throwable) {}
    }

    private fun playNotificationSound() {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Plays the device's default notification sound once. A null ringtone or any error is
            // ignored.
            RingtoneManager.getRingtone(applicationContext, uri)?.play()
        } catch (_: Throwable) {}
    }

    // ─── ประวัติงาน ──────────────────────────────────────────────
    private fun showHistory() {
        // Leaving the driver screen stops polling. showDriver(false) starts it again on return.
        statePollHandler.removeCallbacks(statePollRunnable)
        driverScreenShown = false
        root.removeAllViews()
        addLogoHeader("RouteFlow EMS", "ประวัติงานของรถคันนี้")
        val loading = addCard()
        addText(loading, "กำลังโหลดประวัติงาน...", 20, true)

        // Loads the history off the main thread. On failure it shows only a way back to the driver
        // screen.
        thread {
            try {
                val items = api.tripHistory()
                runOnUiThread { renderHistory(items) }
            } catch (e: Throwable) {
                runOnUiThread {
                    root.removeAllViews()
                    addLogoHeader("RouteFlow EMS", "ประวัติงานของรถคันนี้")
                    val card = addCard()
                    addText(card, "โหลดประวัติงานไม่สำเร็จ", 20, true)
                    addSmallText(card, e.message ?: "เกิดข้อผิดพลาด")
                    addButton(card, "กลับหน้างานของฉัน", blue) { showDriver(false) }
                }
            }
        }
    }

    /**
     * The back button appears at the top, before the list. An empty list returns after a single
     * "no history" card.
     */
    private fun renderHistory(items: List<TripHistoryItem>) {
        root.removeAllViews()
        addLogoHeader("RouteFlow EMS", "ประวัติงานของรถคันนี้")

        addCard().apply {
            addText(this, "ประวัติงาน", 22, true)
            addSmallText(this, "แสดงเฉพาะงานที่เคยจ่ายให้รถคันนี้")
            addButton(this, "กลับหน้างานของฉัน", blue) { showDriver(false) }
        }

        if (items.isEmpty()) {
            addCard().apply { addEmpty(this, "ยังไม่มีประวัติงาน") }
            return
        }

        // Each item gets its own card, and the status chip is teal for completed, red for
        // cancelled and blue otherwise.
        items.forEach { item ->
            addCard().apply {
                addText(this, item.tripNo, 20, true)
                addChip(this, item.caseTypeLabel, when (item.caseType) { "tow" -> blue; "slide" -> orange; else -> red })
                addChip(
                    this,
                    tripStatusLabel(item.status, item.statusLabel),
                    when (item.status) { "completed" -> teal; "cancelled" -> red; else -> blue }
                )
                item.scheduledPickupAt.takeIf { it.isNotBlank() }?.let { addLabelValue(this, "เวลานัดรับ", it) }
                addLabelValue(this, "จุดรับ", item.pickupAddress.ifBlank { "-" })
                addLabelValue(this, "ปลายทาง", item.destinationLabel.ifBlank { "-" })
                // Shows the close time when there is one, and otherwise the open time. If neither
                // is set, no time row is added.
                when {
                    !item.completedAt.isNullOrBlank()  -> addLabelValue(this, "เวลาปิดงาน",  item.completedAt)
                    !item.createdAt.isNullOrBlank()    -> addLabelValue(this, "เวลาเปิดงาน", item.createdAt)
                }
            }
        }
    }

    // ─── GPS / Tracking ──────────────────────────────────────────
    private fun startTracking(showMessage: Boolean) {
        // Without a session nothing starts. The pending-permission flag is not set either.
        if (store.token.isBlank()) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location, the start is deferred: permLauncher's callback starts
            // tracking once the grant arrives.
            startGpsAfterPermission = true
            requestPermissions()
            if (showMessage) toast("กรุณาอนุญาตตำแหน่งเพื่อเริ่มส่ง GPS")
            return
        }
        // Starts TrackingService as a foreground service, then marks tracking as started.
        ContextCompat.startForegroundService(this, Intent(this, TrackingService::class.java))
        trackingStarted = true
        if (showMessage) toast("เริ่มส่งตำแหน่ง GPS แล้ว")
    }

    // ─── รูปภาพหลักฐาน ──────────────────────────────────────────
    private val photoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val action = pendingAction
        // Both pending values are checked. A cancelled capture (ok false) does nothing and leaves
        // them set until the next takePhoto.
        val photo  = pendingPhotoFile
        if (ok && action != null && photo != null) runAction(action.first, action.second, photo)
    }

    /**
     * The file name carries the current milliseconds, so each capture gets a new file in the app
     * cache.
     */
    fun takePhoto(tripId: Int, action: String) {
        val file = File(cacheDir, "evidence_${System.currentTimeMillis()}.jpg")
        pendingPhotoFile = file
        pendingAction    = tripId to action
        // getUriForFile needs a FileProvider declared under this authority whose paths cover
        // cacheDir. Otherwise it throws before the camera opens.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        toast("กรุณาถ่ายรูปหลักฐานก่อนบันทึกสถานะ")
        photoLauncher.launch(uri)
    }

    /**
     * Used for both photo-backed actions and photo-less ones (accept from the popup, and refusal).
     */
    fun runAction(tripId: Int, action: String, photo: File?) {
        // Makes sure tracking is running, or that a permission request is started, before any trip
        // status change.
        startTracking(false)
        thread {
            try {
                // Runs on this worker thread before the action, so a last known location is sent
                // first. If it fails, the action is still posted.
                pushLastKnownLocation()
                api.tripAction(tripId, action, photo)
                // The trip is recorded only after the server accepted the action, and before the
                // reload, so the following state diff treats the trip's disappearance as the
                // driver's own doing. Both run on the UI thread, which also uses the set and the
                // loading flag.
                runOnUiThread {
                    if (action == "completed" || action == "driver_cancel") locallyClearedTripIds.add(tripId)
                    loadState(true)
                }
                // Shown after the UI block has been posted. A failure in api.tripAction skips both
                // and shows its message instead.
                toast("บันทึกสถานะแล้ว")
            } catch (e: Throwable) {
                toast(e.message ?: "บันทึกสถานะไม่สำเร็จ")
            }
        }
    }

    /**
     * The lint check is suppressed because the method checks fine location itself first and
     * returns without it.
     */
    @android.annotation.SuppressLint("MissingPermission")
    private fun pushLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        try {
            val lm = getSystemService(LocationManager::class.java)
            // Takes the most recent fix of the GPS and network providers' last known locations.
            // Each provider that fails or has no fix is skipped. With none, nothing is sent.
            val loc = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time } ?: return
            // Speed is sent only if the fix reports one, and null otherwise. Errors are ignored,
            // since this only adds to the action that follows.
            api.gpsPing(loc.latitude, loc.longitude, if (loc.hasSpeed()) loc.speed else null)
        } catch (_: Throwable) {}
    }

    /**
     * Refusal goes straight to runAction with no photo once confirmed. Cancelling the dialog
     * changes nothing.
     */
    fun confirmDriverCancel(tripId: Int, action: String) {
        AlertDialog.Builder(this)
            .setTitle("ปฏิเสธรับงาน")
            .setMessage("ยืนยันส่งงานนี้กลับไปให้ศูนย์สั่งการจ่ายรถใหม่หรือไม่?")
            .setPositiveButton("ยืนยัน") { _, _ -> runAction(tripId, action, null) }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    // ─── UI Helpers ──────────────────────────────────────────────
    private fun openMap(lat: Double, lng: Double) {
        // A geo URI with the same point as its query, so map apps show a pin there.
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openWebLink(url: String?) {
        // A null or blank link only shows a toast, so dashboard menu entries without a link do
        // nothing else.
        if (url.isNullOrBlank()) { toast("ยังไม่มีลิงก์สำหรับเมนูนี้"); return }
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Always appends the header to root, not to a card. Screens call it first, which makes it
     * child 0. The logo is returned so login can add its long-press.
     */
    private fun addLogoHeader(title: String, subtitle: String): ImageView {
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(4), 0, dp(14))
        }
        root.addView(header)

        val logo = ImageView(this).apply {
            // The drawable is looked up by name at runtime.
            setImageResource(resources.getIdentifier("first_ambulance_logo", "drawable", packageName))
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(8), dp(6), dp(8), dp(6))
            background = rounded(Color.WHITE, dp(10), line)
        }
        header.addView(logo, LinearLayout.LayoutParams(dp(180), dp(64)))
        addText(header, title, 28, true)
        addSmallText(header, subtitle)
        return logo
    }

    /**
     * Cards are always appended to root at full width with a 14 dp gap below. The caller fills in
     * the returned layout.
     */
    private fun addCard(): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = rounded(Color.WHITE, dp(16), line)
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. This shorthand is used in every helper
        // below.
        root.addView(card, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(14)) })
        return card
    }

    /**
     * Builds a dark text line, adds it to parent, and returns it for callers that need the view.
     */
    private fun addText(parent: LinearLayout, text: String, size: Int, bold: Boolean): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = size.toFloat()
            setTextColor(ink)
            if (bold) setTypeface(Typeface.DEFAULT_BOLD)
            setPadding(0, dp(4), 0, dp(4))
            parent.addView(this)
        }
    }

    /**
     * Secondary grey 14 sp text with extra bottom padding. It is used for hints, values and
     * messages.
     */
    private fun addSmallText(parent: LinearLayout, text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(muted)
            setPadding(0, dp(2), 0, dp(8))
            parent.addView(this)
        }
    }

    /**
     * Shows a bold label with its value in small text beneath.
     */
    private fun addLabelValue(parent: LinearLayout, label: String, value: String) {
        addText(parent, label, 15, true)
        addSmallText(parent, value)
    }

    /**
     * Draws a centred grey placeholder box, used where a list or trip is empty.
     */
    private fun addEmpty(parent: LinearLayout, text: String) {
        TextView(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(muted)
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(22), dp(12), dp(22))
            background = rounded(Color.rgb(248, 250, 252), dp(12), line)
            parent.addView(this, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(8), 0, dp(4)) })
        }
    }

    /**
     * Fixed 52 dp high single-line field with a rounded border.
     */
    private fun addInput(parent: LinearLayout, hint: String, value: String): EditText {
        return EditText(this).apply {
            this.hint = hint
            setText(value)
            setSingleLine(true)
            textSize = 16f
            setPadding(dp(12), 0, dp(12), 0)
            background = rounded(Color.WHITE, dp(12), line)
            parent.addView(this, LinearLayout.LayoutParams(-1, dp(52)).apply {
                setMargins(0, dp(8), 0, dp(8))
            })
        }
    }

    /**
     * Full-width 54 dp button in the given colour. Its radius is set without a stroke.
     */
    private fun addButton(parent: LinearLayout, text: String, color: Int, onClick: (View) -> Unit) {
        Button(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            background = rounded(color, dp(14))
            setOnClickListener(onClick)
            parent.addView(this, LinearLayout.LayoutParams(-1, dp(54)).apply {
                setMargins(0, dp(8), 0, 0)
            })
        }
    }

    /**
     * Width 0 with a weight lets buttons share one row. For example, two with weight 1 each take
     * half, minus the 8 dp right margin.
     */
    private fun addCompactButton(parent: LinearLayout, text: String, color: Int, weight: Float, onClick: (View) -> Unit) {
        Button(this).apply {
            this.text = text
            textSize = 13f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
            background = rounded(color, dp(12))
            setOnClickListener(onClick)
            // The right margin keeps neighbouring buttons apart. The last button keeps it too.
            parent.addView(this, LinearLayout.LayoutParams(0, dp(44), weight).apply {
                setMargins(0, dp(4), dp(8), 0)
            })
        }
    }

    /**
     * Text-only red link centred across the parent, used for the driver's logout.
     */
    private fun addSmallTextButton(parent: LinearLayout, text: String, onClick: (View) -> Unit) {
        TextView(this).apply {
            this.text = text
            textSize = 14f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(red)
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(2))
            setOnClickListener(onClick)
            parent.addView(this, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * Coloured label on a lightened copy of the same colour. It wraps its content, so several
     * chips sit in one row.
     */
    private fun addChip(parent: LinearLayout, text: String, color: Int) {
        TextView(this).apply {
            this.text = text
            textSize = 14f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(color)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            // A 999 dp radius is larger than half the chip's height, so the ends draw as full
            // semicircles.
            background = rounded(lighten(color), dp(999))
            parent.addView(this, LinearLayout.LayoutParams(-2, -2).apply {
                setMargins(0, dp(6), dp(8), dp(6))
            })
        }
    }

    /**
     * A 1 pixel line, not 1 dp, so it stays a single device pixel at any density.
     */
    private fun addDivider(parent: LinearLayout) {
        View(this).apply {
            setBackgroundColor(line)
            parent.addView(this, LinearLayout.LayoutParams(-1, 1).apply { setMargins(0, dp(12), 0, dp(12)) })
        }
    }

    /**
     * The stroke, when given, is 1 pixel wide. Buttons pass no stroke and get a plain fill.
     */
    private fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            if (stroke != null) setStroke(1, stroke)
        }
    }

    /**
     * Averages each channel with a near-white tint. Blue (20,116,220) becomes (127,180,237), with
     * integer division dropping the half.
     */
    private fun lighten(color: Int): Int {
        val r = (Color.red(color) + 235) / 2
        val g = (Color.green(color) + 245) / 2
        val b = (Color.blue(color) + 255) / 2
        return Color.rgb(r, g, b)
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(18) is 49.5, which becomes 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Local labels for known vehicle statuses. Any other status is shown as its raw text.
     */
    private fun vehicleStatusLabel(status: String) = when (status) {
        "available" -> "พร้อมรับงาน"
        "assigned" -> "ถูกจ่ายงาน"
        "active_trip" -> "กำลังทำงาน"
        "offline" -> "ไม่พร้อมรับงาน"
        "maintenance" -> "ซ่อมบำรุง"
        else -> status
    }

    /**
     * Only "online" and "offline" are translated. Other values are shown unchanged.
     */
    private fun onlineStatusLabel(status: String) = when (status) {
        "online" -> "ออนไลน์"
        "offline" -> "ออฟไลน์"
        else -> status
    }

    /**
     * Known statuses get local labels. Unknown ones use the server label, or "-" when that is
     * null.
     */
    private fun tripStatusLabel(tripStatus: String?, serverLabel: String?) = when (tripStatus) {
        "assigned" -> "จ่ายงานแล้ว"
        "accepted" -> "รับงานแล้ว"
        "enroute_pickup" -> "กำลังไปจุดรับ"
        "arrived_pickup" -> "ถึงจุดรับ"
        "transporting" -> "รับแล้ว / กำลังไปปลายทาง"
        "arrived_hospital" -> "ถึงปลายทาง"
        "completed" -> "เสร็จสิ้น"
        "cancelled" -> "ยกเลิก"
        else -> serverLabel ?: "-"
    }

    /**
     * Local labels for known actions. Others use the server label, or the raw action name if that
     * label is blank.
     */
    private fun actionLabel(action: String, serverLabel: String) = when (action) {
        "accept" -> "รับงาน"
        "driver_cancel" -> "ปฏิเสธรับงาน"
        "enroute_pickup" -> "เริ่มเดินทาง"
        "arrived_pickup" -> "ถึงจุดรับ"
        "transporting" -> "รับแล้ว / เริ่มไปปลายทาง"
        "arrived_hospital" -> "ถึงปลายทาง"
        "completed" -> "ถ่ายรูปและปิดงาน"
        else -> serverLabel.ifBlank { action }
    }

    /**
     * Red is used for refusal, orange for arrivals, teal for completion, and blue for everything
     * else.
     */
    private fun actionColor(action: String) = when (action) {
        "driver_cancel" -> red
        "arrived_pickup", "arrived_hospital" -> orange
        "completed" -> teal
        else -> blue
    }

    /**
     * Builds the tracking line on the vehicle card from the server interval and trip status.
     */
    private fun trackingPolicyText(s: DriverState): String {
        // Under 60 s is shown in seconds, and whole minutes in minutes. For example, 30 gives 30
        // seconds, 120 gives 2 minutes, and 90 stays 90 seconds.
        val interval = when {
            s.gpsIntervalSeconds < 60L -> "${s.gpsIntervalSeconds} วินาที"
            s.gpsIntervalSeconds % 60L == 0L -> "${s.gpsIntervalSeconds / 60L} นาที"
            else -> "${s.gpsIntervalSeconds} วินาที"
        }
        // Only "assigned" and the four in-progress statuses get their own text. Every other status
        // gets the ready/no-active-job text.
        val modeText = when (s.tripStatus) {
            "assigned" -> "มีงานใหม่ รอคนขับรับงาน"
            "enroute_pickup" -> "กำลังปฏิบัติงาน"
            "arrived_pickup" -> "กำลังปฏิบัติงาน"
            "transporting" -> "กำลังปฏิบัติงาน"
            "arrived_hospital" -> "กำลังปฏิบัติงาน"
            else -> "พร้อมรับงาน/ไม่มีงาน active"
        }
        return "สถานะงาน: $modeText · อัปเดตข้อมูลประมาณทุก $interval เมื่อมีข้อมูลใหม่"
    }

    /**
     * Safe to call from any thread, because the toast is always posted to the UI thread.
     */
    fun toast(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Removes the queued poll so the runnable does not fire after the activity is gone.
     */
    override fun onDestroy() {
        statePollHandler.removeCallbacks(statePollRunnable)
        super.onDestroy()
    }
}
