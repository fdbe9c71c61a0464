/*
 * Shows a spin that the service has made: its name and one frame at full width. A sideways drag
 * turns the car, a drag across the whole image stepping once through all the frames.
 */
package za.co.dorveren.carspin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

/** Turns the spin whose id is the extra "id". */
class ViewerActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val status = text("Loading the spin")
        val image = ImageView(this).apply { adjustViewBounds = true }
        setContentView(column(status, image))
        val settings = Settings(this)

        later(
            work = {
                val spin = Api(settings).spin(intent.getStringExtra("id")!!)
                val frames = spin.getJSONArray("frames")
                spin.getString("name") to (0 until frames.length()).map { load(settings, frames.getString(it)) }
            },
            then = { result ->
                result.onFailure { status.text = it.explain() }
                result.onSuccess { (name, frames) ->
                    status.text = name
                    turn(image, frames)
                }
            },
        )
    }

    // A frame's address is a path on the service, which asks for the key there too.
    private fun load(settings: Settings, path: String): Bitmap {
        val conn = URL(settings.url + path).openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("X-API-Key", settings.key)
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }

    private fun turn(image: ImageView, frames: List<Bitmap>) {
        var shown = 0
        var from = 0f
        var first = 0
        image.setImageBitmap(frames[0])
        image.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                from = event.x
                first = shown
            }
            val steps = ((event.x - from) / view.width * frames.size).toInt()
            shown = Math.floorMod(first + steps, frames.size)
            image.setImageBitmap(frames[shown])
            true
        }
    }
}
