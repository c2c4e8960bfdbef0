package com.garnorex.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start, not part of the test run: the dispatch server stand-in on a loopback port, the app
 * pointed at it through its own server setting, MainActivity launched under Robolectric; prints the screen
 * and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : DispatchTestBase() {
    @Test
    fun start() {
        launch()
        // Lets the start's own calls (the update check) answer.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("Dispatch server stand-in: http://127.0.0.1:${server.port()} (SessionStore.baseUrl = ${store.baseUrl})")
        println("The screen shows:\n  " + texts().filter { it.isNotBlank() }.joinToString("\n  "))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
