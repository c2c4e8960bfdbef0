package com.garnorex.driver

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginAndStartTest : DispatchTestBase() {

    private fun logIn(user: String, password: String) {
        val inputs = views().filterIsInstance<EditText>()
        inputs[0].setText(user)
        inputs[1].setText(password)
        button("เข้าสู่ระบบและเริ่มส่ง GPS").performClick()
    }

    @Test
    fun driverAndAdminLogInThroughTheLoginScreen() {
        launch()
        logIn("amb01", "amb01pass")
        waitForText("งานของฉันและสถานะรถ")
        assertEquals("ยินดีต้อนรับ สมชาย ใจดี", toast())
        assertEquals("driver" to "สมชาย ใจดี", store.userRole to store.userName)

        store.clear()
        launch()
        logIn("admin", "admin1234")
        waitForText("ศูนย์สั่งการ")
        assertEquals("admin", store.userRole)
        assertTrue(store.token.isNotBlank())
    }

    @Test
    fun wrongOrBlankEntryShowsTheServersMessageAndStays() {
        launch()
        logIn("amb01", "wrong")
        waitUntil("refusal") { toast() == "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง" }
        logIn("", "")
        waitUntil("blank refusal") { toast() == "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน" }
        assertTrue(store.token.isBlank())
        assertTrue("เข้าสู่ระบบและเริ่มส่ง GPS" in texts())
    }

    @Test
    fun serverSettingDecidesWhereCallsGo() {
        store.baseUrl = "http://127.0.0.1:1"
        launch()
        (views().first { it is ImageView }).performLongClick()
        assertEquals("ตั้งค่าเซิร์ฟเวอร์", dialogTitle())
        views(dialog()!!.window!!.decorView).filterIsInstance<EditText>().single()
            .setText("http://127.0.0.1:${server.port()}/api/v1/login")
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("http://127.0.0.1:${server.port()}", store.baseUrl)

        logIn("amb01", "amb01pass")
        waitForText("งานของฉันและสถานะรถ")

        store.baseUrl = "http://127.0.0.1:${server.port()}//"
        assertEquals("http://127.0.0.1:${server.port()}", store.baseUrl)
    }

    @Test
    fun startOpensTheScreenThatTheSessionCallsFor() {
        val first = launch()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(first).lastRequestedPermission.requestedPermissions)
        assertTrue("เข้าสู่ระบบและเริ่มส่ง GPS" in texts())

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        store.login("amb01", "amb01pass")
        launch()
        waitForText("EMS-0002")
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        store.login("dispatch", "dispatch1234")
        launch()
        waitForText("เจ้าหน้าที่ศูนย์สั่งการ / dispatcher")
    }

    @Test
    fun updateCheckOffersOrForcesANewerVersion() {
        launch()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull("nothing newer than 2: no dialog", dialog())

        useServer(3, 2)
        launch()
        waitUntil("soft update dialog") { dialogTitle() == "มีอัปเดตใหม่" }
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertNull(dialog())

        useServer(3, 3)
        launch()
        waitUntil("forced update dialog") { dialogTitle() == "ต้องอัปเดตแอป" }
        val forced = dialog()!!
        assertFalse(shadowOf(forced).isCancelable)
        assertNull(forced.getButton(AlertDialog.BUTTON_NEGATIVE).text?.toString()?.ifEmpty { null })
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/downloads/driver-3.apk"))
        waitUntil("forced dialog again") { dialog()?.let { it !== forced } == true }
        assertEquals("ต้องอัปเดตแอป", dialogTitle())
    }
}
