/*
 * Sends one walk to the service and starts its spin. The walk is found by its folder name; its
 * spin is created once and the id kept with the walk, so a second try reuses it. The photos go up
 * in order, then the spin is started, the walk deleted and the home screen shown again. A failure
 * is explained on screen and the walk stays.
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
