package com.garnorex.driver

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminDashboardTest : DispatchTestBase() {

    @Test
    fun dashboardShowsCountsTripsVehiclesAndLinks() {
        call("driver/gps", """{"lat":13.75,"lng":100.5,"speed":null}""", loginElsewhere("amb01", "amb01pass"))
        store.login("admin", "admin1234")
        launch()
        assertEquals("no tracking on this screen", TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        waitForText("ผู้ดูแลระบบ / admin")
        val shown = texts()
        listOf("1 / 3", "1 / 0 / 0", "2 / 1 / 0", "SLD-0004", "TOW-0003", "รถยก", "รอจ่ายรถ", "คุณวีระ ขับดี",
            "ถนนพระราม 4 หน้าตลาด", "อู่ช่างเอก", "AMB-01 / 1กข 1234", "ออนไลน์", "ออฟไลน์", "รถยก 1")
            .forEach { assertTrue("$it in $shown", it in shown) }
        assertTrue(shown.any { Regex("สถานะ: ถูกจ่ายงาน / GPS ล่าสุด: \\d{4}-.*").matches(it) })
        assertTrue(shown.any { Regex("งาน: EMS-0002 / ระยะ: \\d+\\.\\d กม\\.").matches(it) })
        assertTrue(shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime.isZero)

        button("จัดการรถ").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1:${server.port()}/admin/vehicles", opened.dataString)

        store.login("dispatch", "dispatch1234")
        button("รีเฟรช").performClick()
        waitForText("เจ้าหน้าที่ศูนย์สั่งการ / dispatcher")
        button("+ เพิ่มรถ").performClick()
        assertEquals("ยังไม่มีลิงก์สำหรับเมนูนี้", toast())
        button("+ เคสรถยก").performClick()
        assertEquals("http://127.0.0.1:${server.port()}/admin/trips/create?case_type=tow", shadowOf(activity).nextStartedActivity.dataString)

        button("ออก").performClick()
        waitForText("เข้าสู่ระบบและเริ่มส่ง GPS")
        assertTrue(store.token.isBlank())
    }

    @Test
    fun dashboardErrorCardAndADriversTokenRefused() {
        store.login("amb01", "amb01pass")
        assertEquals("เฉพาะผู้ดูแลระบบหรือศูนย์สั่งการ", runCatching { ApiClient(store).adminDashboard() }.exceptionOrNull()?.message)

        store.login("admin", "admin1234")
        server.stop()
        launch()
        waitForText("โหลดข้อมูล EMS ไม่สำเร็จ")
        listOf("ลองใหม่", "ออกจากระบบ").forEach { assertTrue(it in texts()) }
    }
}
