/*
 * Takes the photos of one walk round a car: a back-camera preview with a count, Take, Undo and
 * Done. Done asks the car's name and which way the walk went, then finishes the walk.
 */
package za.co.dorveren.carspin

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

/** The camera screen of a new walk. */
@Suppress("DEPRECATION")
class CaptureActivity : Activity(), SurfaceHolder.Callback {
    /**
     * Set once in onCreate from Walk.start; Take adds to it, Undo removes from it and Done
     * finishes it.
     */
    private lateinit var walk: Walk
    private lateinit var preview: SurfaceView
    /**
     * Open only between onResume and onPause, and only once the camera permission is granted.
     * While it is null, take() and surfaceCreated() do nothing.
     */
    private var camera: Camera? = null
    /**
     * Built on first use, when onCreate puts it at the top of the column; show() then rewrites its
     * text after each change to the walk.
     */
    private val count by lazy { text("", 20f).apply { setTextColor(Color.WHITE) } }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        walk = Walk.start(filesDir)
        preview = SurfaceView(this).apply { holder.addCallback(this@CaptureActivity) }
        setContentView(FrameLayout(this).apply {
            addView(preview)
            addView(column(
                count,
                button("Take", primary = true) { take() },
                button("Undo") { walk.undo(); show() },
                button("Done") { done() },
            ))
        })
        show()
        // Coming back from the question resumes this screen, which then opens the camera.
        if (checkSelfPermission(CAMERA) != PERMISSION_GRANTED) requestPermissions(arrayOf(CAMERA), 1)
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(CAMERA) != PERMISSION_GRANTED) return
        camera = Camera.open()
        // If the surface already exists, as when the screen resumes over a kept preview, the
        // holder won't report it again, so surfaceCreated is called here to start the preview.
        // Otherwise the holder calls it once the surface is made.
        if (preview.holder.surface?.isValid == true) surfaceCreated(preview.holder)
    }

    override fun onPause() {
        super.onPause()
        // Released whenever the screen leaves the front, and cleared so no later callback or press
        // reaches a released camera.
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply { setPreviewDisplay(holder); startPreview() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    private fun show() {
        count.text = "${walk.photos.size} of $SHOTS"
    }

    private fun take() {
        // takePicture stops the preview, so the callback restarts it on the camera that took the
        // shot before updating the count.
        camera?.takePicture(null, null) { jpeg, taken ->
            walk.next().writeBytes(jpeg)
            taken.startPreview()
            show()
            // Reaching SHOTS photos (the count reads "8 of 24" in the tests) goes straight to the
            // question, as if Done were pressed.
            if (walk.photos.size >= SHOTS) done()
        }
    }

    private fun done() {
        // Below FEWEST the walk stays open and nothing is finished. With FEWEST at 8, seven photos
        // give the toast and the eighth lets the question show.
        if (walk.photos.size < FEWEST) {
            Toast.makeText(this, "Take at least $FEWEST photos; fewer are not kept.", Toast.LENGTH_LONG).show()
            return
        }
        val name = EditText(this).apply { hint = "The car's name" }
        // Left is the negative button and passes toTheLeft as true; Right is the positive button
        // and passes false. The typed name is read only when either is pressed.
        AlertDialog.Builder(this)
            .setTitle("Which way did you walk round it?")
            .setView(name)
            .setNegativeButton("Left") { _, _ -> end(name.text.toString(), true) }
            .setPositiveButton("Right") { _, _ -> end(name.text.toString(), false) }
            .show()
    }

    private fun end(name: String, toTheLeft: Boolean) {
        // Saves the name and direction through Walk.finish, then closes the screen; Walk.waiting
        // lists the walk afterwards, as the tests check.
        walk.finish(name, toTheLeft)
        finish()
    }
}
