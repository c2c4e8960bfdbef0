package com.garnorex.driver

import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dispatch.DispatchServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Starts a freshly seeded dispatch server stand-in for each test and points the app at it. */
abstract class DispatchTestBase {
    lateinit var server: DispatchServer
    lateinit var activity: MainActivity
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store get() = SessionStore(app)
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun startServer() = useServer(2, 2)

    @After
    fun stopServer() = server.stop()

    fun useServer(latest: Int, minimum: Int) {
        if (::server.isInitialized) server.stop()
        server = DispatchServer(0, latest, minimum)
        store.baseUrl = "http://127.0.0.1:${server.port()}"
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    /** Runs the main looper until the app's own threads have brought about [done]. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen: ${texts()}")
    }

    fun views(v: View = activity.window.decorView): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    fun waitForText(text: String) = waitUntil("\"$text\"") { text in texts() }

    fun button(text: String) = views().filterIsInstance<Button>().first { it.text.toString() == text }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun dialogTitle() = dialog()?.let { shadowOf(it).title.toString() }

    /** Clicks a dialog's button; the dialog posts the click and its dismissal to the main looper. */
    fun clickDialog(which: Int) {
        dialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks a button that reloads the state, and waits for the cards to be built anew. */
    fun clickAndReload(text: String) {
        val root = views().first { it is ViewGroup && it.parent is android.widget.ScrollView } as ViewGroup
        val before = root.getChildAt(2)
        button(text).performClick()
        waitUntil("reload after \"$text\"") { root.childCount > 2 && root.getChildAt(2) !== before }
    }

    /** A call from another device, outside the app. */
    fun call(path: String, body: String, token: String = ""): String {
        val c = URL("http://127.0.0.1:${server.port()}/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    fun loginElsewhere(user: String, password: String): String =
        Regex("\"token\":\"([^\"]+)\"").find(call("login", """{"username":"$user","password":"$password"}"""))!!.groupValues[1]
}
