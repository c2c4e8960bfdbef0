package com.garnorex.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DriverScreenTest : DispatchTestBase() {

    @Before
    fun signInAsAmbulanceDriver() {
        // FileProvider keeps each authority's roots for the process, and every test here has its own cacheDir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        store.login("amb01", "amb01pass")
    }

    /** Taps a step's button; the camera answers [result], having written its picture to the shared file. */
    private fun step(label: String, result: Int = Activity.RESULT_OK) {
        button(label).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.garnorex.driver.fileprovider", output.authority)
        File(app.cacheDir, output.lastPathSegment!!).writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16))
        shadowOf(activity).receiveResult(request.intent, result, null)
    }

    @Test
    fun driverScreenShowsVehicleAndTripAndPollsAtTheServersPace() {
        launch()
        waitForText("EMS-0002")
        val shown = texts()
        listOf("AMB-01 / 1กข 1234", "รถพยาบาล", "ถูกจ่ายงาน", "ออฟไลน์", "จ่ายงานแล้ว", "เวลานัดรับ",
            "รับส่งผู้ป่วยนัดหมาย / รับงานแทรกได้", "หมู่บ้านสุขใจ เลขที่ 9", "โรงพยาบาลศูนย์", "ข้อมูลผู้ป่วย",
            "ผู้ป่วยหญิง 72 ปี นั่งรถเข็น", "รับงาน", "ปฏิเสธรับงาน", "เปิดแผนที่จุดรับ", "เปิดแผนที่ปลายทาง")
            .forEach { assertTrue("$it in $shown", it in shown) }

        // Another device's ping puts the vehicle online; the next poll, 8 s on for an assigned trip, shows it.
        call("driver/gps", """{"lat":13.75,"lng":100.5,"speed":null}""", loginElsewhere("amb01", "amb01pass"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertFalse("ออนไลน์" in texts())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitForText("ออนไลน์")

        server.stop()
        clickAndReload("รีเฟรช")
        listOf("โหลดข้อมูลรถหรืองานไม่สำเร็จ", "ลองใหม่", "ออกจากระบบเพื่อตั้งค่าเซิร์ฟเวอร์").forEach { assertTrue(it in texts()) }
    }

    @Test
    fun vehicleWithoutTripsShowsEmptyTexts() {
        store.login("tow01", "tow01pass")
        launch()
        waitForText("ยังไม่มีงานที่จ่ายให้รถคันนี้")
        button("ประวัติ").performClick()
        waitForText("ยังไม่มีประวัติงาน")
    }

    @Test
    fun eachStepSendsAnEvidencePhotoAndMovesTheTripOn() {
        launch()
        waitForText("EMS-0002")
        val steps = listOf("รับงาน" to "accepted", "เริ่มเดินทาง" to "enroute_pickup", "ถึงจุดรับ" to "arrived_pickup",
            "รับแล้ว / เริ่มไปปลายทาง" to "transporting", "ถึงปลายทาง" to "arrived_hospital", "ถ่ายรูปและปิดงาน" to "completed")
        steps.forEachIndexed { i, (label, status) ->
            waitUntil("button $label") { texts().contains(label) && runCatching { button(label) }.isSuccess }
            step(label)
            waitUntil("status $status") { server.tripStatus(2) == status }
            assertEquals(i + 1, server.photoCount(2))
        }
        waitForText("ยังไม่มีงานที่จ่ายให้รถคันนี้")
        assertNotEquals("own completion brings no removed popup", "งานถูกเปลี่ยนรถ", dialogTitle())
    }

    @Test
    fun driverCancelAsksFirstAndSendsNoPhoto() {
        launch()
        waitForText("EMS-0002")
        button("ปฏิเสธรับงาน").performClick()
        assertEquals("ปฏิเสธรับงาน", dialogTitle())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        waitForText("ยังไม่มีงานที่จ่ายให้รถคันนี้")
        assertEquals("pending", server.tripStatus(2))
        assertEquals(0, server.photoCount(2))
        assertNotEquals("งานถูกเปลี่ยนรถ", dialogTitle())
    }

    @Test
    fun cancelledCameraSendsNothing() {
        launch()
        waitForText("EMS-0002")
        step("รับงาน", Activity.RESULT_CANCELED)
        clickAndReload("รีเฟรช")
        assertEquals("assigned", server.tripStatus(2))
        assertEquals(0, server.photoCount(2))
    }

    @Test
    fun refusedStepShowsTheServersMessage() {
        launch()
        waitForText("EMS-0002")
        call("driver/trips/2/action", """{"action":"accept"}""", loginElsewhere("amb01", "amb01pass"))
        step("รับงาน")
        waitUntil("refusal") { toast() == "ทำรายการ \"รับงาน\" ไม่ได้ในสถานะ รับงานแล้ว" }
        assertEquals(0, server.photoCount(2))
    }

    @Test
    fun tripTakenAwayElsewhereBringsAPopup() {
        launch()
        waitForText("EMS-0002")
        call("logout", "{}", loginElsewhere("amb01", "amb01pass"))
        clickAndReload("รีเฟรช")
        assertEquals("งานถูกเปลี่ยนรถ", dialogTitle())
        assertTrue("ยังไม่มีงานที่จ่ายให้รถคันนี้" in texts())
    }

    @Test
    fun historyListsTheVehiclesTripsAndGoesBack() {
        launch()
        waitForText("EMS-0002")
        button("ประวัติ").performClick()
        waitForText("EMS-0001")
        val shown = texts()
        assertTrue(shown.indexOf("EMS-0002") < shown.indexOf("EMS-0001"))
        listOf("จ่ายงานแล้ว", "เสร็จสิ้น", "เวลาเปิดงาน", "เวลาปิดงาน").forEach { assertTrue(it in shown) }
        button("กลับหน้างานของฉัน").performClick()
        waitForText("ปฏิเสธรับงาน")

        server.stop()
        button("ประวัติ").performClick()
        waitForText("โหลดประวัติงานไม่สำเร็จ")
    }

    @Test
    fun stateArrivingAfterHistoryOpensLeavesHistoryAlone() {
        launch()
        waitForText("ปฏิเสธรับงาน")
        val looper = shadowOf(Looper.getMainLooper())
        button("รีเฟรช").performClick()
        val end = System.currentTimeMillis() + 10_000
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        // The state's answer waits on the main looper; history's request waits on the server.
        synchronized(server) {
            button("ประวัติ").performClick()
            looper.idle()
            assertFalse("ปฏิเสธรับงาน" in texts())
        }
        waitForText("EMS-0001")
    }

    @Test
    fun logoutWithATripAsksFirstAndGivesTheTripBack() {
        launch()
        waitForText("EMS-0002")
        views().first { it is android.widget.TextView && it.text == "ออกจากระบบ" }.performClick()
        assertEquals("มีงานค้างอยู่", dialogTitle())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        waitForText("เข้าสู่ระบบและเริ่มส่ง GPS")
        assertEquals("pending", server.tripStatus(2))
        assertTrue(store.token.isBlank())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun mapButtonsOpenGeoIntents() {
        launch()
        waitForText("EMS-0002")
        button("เปิดแผนที่จุดรับ").performClick()
        val pickup = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pickup.action)
        assertEquals("geo:13.76,100.49?q=13.76,100.49", pickup.dataString)
        button("เปิดแผนที่ปลายทาง").performClick()
        assertEquals("geo:13.77,100.53?q=13.77,100.53", shadowOf(activity).nextStartedActivity.dataString)
    }
}
