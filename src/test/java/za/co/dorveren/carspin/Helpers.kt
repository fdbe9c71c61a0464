/*
 * What the tests share: the stand-in service, JPEGs, a wait, and reading and pressing the screen.
 */
package za.co.dorveren.carspin

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

const val KEY = "test-key"

/** The stand-in service's address; one process serves the whole test run. */
val stub: String
    get() = System.getProperty("stub") ?: run {
        val port = ServerSocket(0).use { it.localPort }
        val java = ProcessHandle.current().info().command().get()
        val service = ProcessBuilder(java, "stubs/Service.java", "$port", KEY).start()
        Runtime.getRuntime().addShutdownHook(Thread { service.destroy() })
        service.inputStream.bufferedReader().readLine()
        "http://localhost:$port".also { System.setProperty("stub", it) }
    }

/** A plain JPEG of the given size. */
fun jpeg(width: Int, height: Int = 30): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
}.toByteArray()

/** Runs the UI thread's posted work until done() holds, for up to 20 seconds. */
fun settle(done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    check(done()) { "timed out" }
}

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Every text on screen, labels included, in order. */
val Activity.words: List<String> get() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.press(label: String) = views(window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()

/** The dialog shown last. */
fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
