/*
 * Sends one walk's photos to the service and starts its spin; a failure is explained on screen.
 */
package za.co.dorveren.carspin

import android.app.Activity
import android.os.Bundle

/** Sends the walk named by the extra "walk". */
class SendActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val walk = Walk.waiting(filesDir).first { it.folder.name == intent.getStringExtra("walk") }
        val status = text("Sending")
        setContentView(column(text(walk.name, 26f), status))

        later(
            work = {
                val api = Api(Settings(this))
                val id = walk.spinId ?: api.create(walk.name).also { walk.spinId = it }
                val photos = walk.photos
                photos.forEachIndexed { i, file ->
                    runOnUiThread { status.text = "Sending photo ${i + 1} of ${photos.size}" }
                    api.photo(id, i, file)
                }
                api.start(id)
            },
            then = { result ->
                result.onSuccess {
                    walk.delete()
                    finish()
                }
                result.onFailure { status.text = it.explain() }
            },
        )
    }
}
