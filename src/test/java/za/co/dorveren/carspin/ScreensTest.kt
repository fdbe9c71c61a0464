/*
 * Taking, sending and viewing a walk, each through its screen, and how the screens show refusals.
 */
package za.co.dorveren.carspin

import android.Manifest.permission.CAMERA
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

/** A camera whose shots are real JPEGs, each a pixel wider than the last. */
@Implements(Camera::class)
class Shots : ShadowCamera() {
    /**
     * The Camera being shadowed, passed to the callback as the camera that took the shot.
     */
    @RealObject lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        // Calls only the JPEG callback, at once and on the calling thread; widths run 20, 21, 22
        // and on through the shots.
        jpeg!!.onPictureTaken(jpeg(20 + taken++), camera)
    }

    /**
     * Shared by every Shots instance, so widths keep climbing across cameras opened in the same
     * run.
     */
    companion object { var taken = 0 }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    // 8 photos, 20 to 27 pixels wide.
    private fun send(key: String, spinId: String? = null): SendActivity {
        Settings(app).save(stub, key)
        val walk = Walk.start(app.filesDir)
        repeat(8) { walk.next().writeBytes(jpeg(20 + it)) }
        walk.finish("Polo", false)
        walk.spinId = spinId
        return buildActivity(SendActivity::class.java, Intent().putExtra("walk", walk.folder.name)).setup().get()
    }

    private fun viewer(id: String) = buildActivity(ViewerActivity::class.java, Intent().putExtra("id", id)).setup().get()

    @Test
    @Config(shadows = [Shots::class])
    fun takesWalk() {
        // CaptureActivity opens the camera only with this permission; without it Take would do
        // nothing.
        shadowOf(app).grantPermissions(CAMERA)
        val screen = buildActivity(CaptureActivity::class.java).setup().get()
        repeat(7) { screen.press("Take") }
        screen.press("Done")
        assertEquals("Take at least 8 photos; fewer are not kept.", ShadowToast.getTextOfLatestToast())
        // The 27-wide shot is undone and a 28-wide one taken in its place, leaving 8.
        listOf("Take", "Undo", "Take").forEach(screen::press)
        assertTrue("8 of 24" in screen.words)
        screen.press("Done")
        val ask = dialog()
        views(ask.window!!.decorView).filterIsInstance<EditText>()[0].setText("Golf")
        // The negative button is Left.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle { screen.isFinishing }
        val walk = Walk.waiting(app.filesDir)[0]
        assertEquals("Golf", walk.name)
        // The undone 27-wide photo is gone, and this walk, taken to the left, lists its photos
        // newest first.
        assertEquals(listOf(28, 26, 25, 24, 23, 22, 21, 20), walk.photos.map { ImageIO.read(it).width })
    }

    @Test
    fun sendsAndViewsWalk() {
        send(KEY)
        // A send that succeeds deletes the walk from the phone.
        settle { Walk.waiting(app.filesDir).isEmpty() }
        val api = Api(stub, KEY)
        // The service lists spins newest first, so index 0 is the spin just sent.
        val id = api.spins().getJSONObject(0).getString("id")
        settle { api.spin(id).getString("status") == "done" }
        assertEquals(8, api.spin(id).getJSONArray("frames").length())

        val screen = viewer(id)
        settle { "Polo" in screen.words }
        val image = views(screen.window.decorView).filterIsInstance<ImageView>()[0]
        val shown = { (image.drawable as BitmapDrawable).bitmap.width }
        // Frames keep each photo's width because the service only shrinks images wider than 800,
        // so frame 0 is 20 wide.
        assertEquals(20, shown())
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, image.width / 2f, 10f, 0))
        // Dragging half the width over 8 frames gives (w/2)/w*8 = 4 steps, moving from frame 0 to
        // frame 4, which is 24 wide.
        assertEquals(24, shown())
    }

    @Test
    fun explainsRefusals() {
        // With a spin id already set and a wrong key, every call the send makes is refused.
        val screen = send("wrong", "old")
        settle { screen.words.any { it.startsWith("The API key is wrong.") } }
        val walk = Walk.waiting(app.filesDir)[0]
        assertEquals("old", walk.spinId)
        // A failed send keeps the walk, its spin id and all 8 photos for another try.
        assertEquals(8, walk.photos.size)
        Settings(app).save(stub, KEY)
        val unknown = viewer("nope")
        // An unknown id shows the service's own not-found detail on screen.
        settle { "There is no spin nope." in unknown.words }
    }
}
