/*
 * The home screen's jobs as a user runs them: connecting by form and by link, the spins list,
 * deleting a spin, walks on the phone, the Settings dialog and Open the page.
 */
package za.co.dorveren.carspin

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs a home screen through create, start and resume with the given intent. Most tests take
     * get() for the activity, while connectsFromLink keeps the controller to hand it a new intent.
     */
    private fun home(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Text of the most recent toast in this test, or null before any.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Pops the next intent the screen started, so successive calls read successive launches in
     * order.
     */
    private fun started(screen: MainActivity) = shadowOf(screen).nextStartedActivity

    // A service that always answers body, to show spins in each state.
    private fun answering(body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        // A length of 0 sends the reply chunked, so any body fits; every path and method gets the
        // same 200 answer.
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
        // Bound to loopback on a port the system picks; the returned address carries that port,
        // and listsSpins saves it as the service URL.
        start()
        "http://localhost:${address.port}"
    }

    @Test
    fun startsUnconnected() {
        val screen = home().get()
        assertTrue(screen.words.containsAll(listOf("Car Spin", "Connect to the background service", "Open the page")))
        screen.press("New spin")
        assertEquals(CaptureActivity::class.java.name, started(screen).component!!.className)
        screen.press("Open the page")
        assertEquals(Uri.parse("http://localhost:8000"), started(screen).data)
        // From here a started intent that no activity can take fails, so the next press finds no
        // browser and falls back to the toast.
        shadowOf(app).checkActivities(true)
        screen.press("Open the page")
        assertEquals("No browser was found. Open http://localhost:8000 yourself.", toast())
    }

    @Test
    fun connectsFromForm() {
        val screen = home().get()
        // The first two fields on screen, in order, are the address and the key.
        val (url, key) = views(screen.window.decorView).filterIsInstance<EditText>()
        screen.press("Connect")
        assertTrue("Fill in the API key first." in screen.words)
        // Typed without a scheme and with a trailing slash; the last check shows both cleaned so
        // the saved URL equals stub.
        url.setText(stub.removePrefix("http://") + "/")
        key.setText("wrong")
        screen.press("Connect")
        settle { toast() != null }
        assertTrue(toast()!!.startsWith("The API key is wrong.") && toast() in screen.words)
        // Spaces round the key are trimmed, so this attempt connects.
        key.setText(" $KEY ")
        screen.press("Connect")
        // The shared service may already hold spins from other tests, so either the list heading
        // or the empty message counts.
        settle { toast() == "Connected" && "Spins" in screen.words + "No spins yet." }
        assertEquals(stub, Settings(app).url)
    }

    @Test
    fun connectsFromLink() {
        home(Intent(Intent.ACTION_VIEW, Uri.parse("carspin://connect?url=$stub&key=$KEY")))
        // A link with both url and key asks before connecting, and the message ends with the
        // linked address.
        assertTrue(shadowOf(dialog()).message.endsWith(stub))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { toast() == "Connected" }
        assertTrue(Settings(app).ready)
        ShadowAlertDialog.reset()
        // A link without a key, delivered to a running screen as a new intent, asks nothing.
        home().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("carspin://connect?url=$stub")))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun listsSpins() {
        // Four spins, one in each of four statuses, given in answer to any request.
        Settings(app).save(answering("""[
            {"id":"a","name":"Done car","status":"done","progress":1},
            {"id":"b","name":"Failed car","status":"failed","progress":0,"error":"Photo 3 is not an image."},
            {"id":"c","name":"Running car","status":"running","progress":0.427},
            {"id":"d","name":"Uploading car","status":"uploading","progress":0}]"""), "k")
        val screen = home().get()
        settle { "Spins" in screen.words }
        // Progress 0.427 shows as 42%, so the percentage is cut off rather than rounded; the
        // failed spin shows its error text.
        assertTrue(screen.words.containsAll(listOf("Done car", "Photo 3 is not an image.", "Being made: 42%")))
        // A spin that is still uploading is left out of the list.
        assertFalse("Uploading car" in screen.words)
        // Three spins are listed, but only two of them offer Delete.
        assertEquals(2, screen.words.count { it == "Delete" })
        // The first Open belongs to the done spin a, whose id goes to the viewer as the extra id.
        screen.press("Open")
        assertEquals("a", started(screen).getStringExtra("id"))

        Settings(app).save(answering("[]"), "k")
        val empty = home().get()
        settle { "No spins yet." in empty.words }
        // Nothing listens on port 1, so the list gives way to the unreachable message.
        Settings(app).save("http://localhost:1", "k")
        val down = home().get()
        settle { down.words.any { it.startsWith("The service can't be reached.") } }
        down.press("Settings")
        val fields = views(dialog().window!!.decorView).filterIsInstance<EditText>().map { it.text.toString() }
        // The Settings dialog opens filled with the saved address and key.
        assertEquals(listOf("http://localhost:1", "k"), fields)
    }

    @Test
    fun deletesSpin() {
        val api = Api(stub, KEY)
        val id = api.create("Delete me")
        // Started with no photos, the spin is failed by the test service for having fewer than 8,
        // which puts it in the list with a Delete button.
        api.start(id)
        settle { api.spin(id).getString("status") == "failed" }
        Settings(app).save(stub, KEY)
        val screen = home().get()
        settle { "Delete me" in screen.words }
        screen.press("Delete")
        assertEquals("Delete this spin?", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the spin is gone and the reload after deleting has also ended.
        settle { "Delete me" !in screen.words && "Loading spins" !in screen.words }
    }

    @Test
    fun listsWalks() {
        val walk = Walk.start(app.filesDir)
        repeat(8) { walk.next().writeBytes(jpeg(30)) }
        walk.finish("Polo", false)
        // An unfinished walk folder holding 5 photos; opening the home screen removes it, while
        // the finished 8-photo walk stays.
        val few = Walk(File(app.filesDir, "walks/1").apply { mkdirs() })
        repeat(5) { few.next().writeBytes(jpeg(30)) }
        val screen = home().get()
        assertTrue("Polo: 8 photos on this phone" in screen.words)
        assertFalse(few.folder.exists())
        screen.press("Send and make the spin")
        assertEquals(walk.folder.name, started(screen).getStringExtra("walk"))
        screen.press("Delete these photos")
        // The question counts the walk's photos.
        assertEquals("Delete these 8 photos?", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !(walk.folder.exists() || "Polo: 8 photos on this phone" in screen.words) }
    }
}
