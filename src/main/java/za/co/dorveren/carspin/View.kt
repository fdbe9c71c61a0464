/*
 * Builds the plain views that the screens are made of, in code, and runs slow work off the UI
 * thread.
 */
package za.co.dorveren.carspin

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/** A line of text, size in sp. */
fun Activity.text(words: String, size: Float = 16f) = TextView(this).apply {
    text = words
    textSize = size
}

/** A button that runs click; a primary one is blue with white text. */
fun Activity.button(label: String, primary: Boolean = false, click: () -> Unit) = Button(this).apply {
    text = label
    if (primary) {
        setBackgroundColor(getColor(R.color.blue))
        setTextColor(Color.WHITE)
    }
    setOnClickListener { click() }
}

/** The views one under another, full width, with padding round them. */
fun Activity.column(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    val pad = (16 * resources.displayMetrics.density).toInt()
    setPadding(pad, pad, pad, pad)
    views.forEach { add(it) }
}

/** Adds view at full width with a margin of bottom dp below it. */
fun LinearLayout.add(view: View, bottom: Int = 8) = addView(
    view,
    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        bottomMargin = (bottom * resources.displayMetrics.density).toInt()
    },
)

/** Runs work on a background thread and hands its result to then on the UI thread. */
fun <T> Activity.later(work: () -> T, then: (Result<T>) -> Unit) {
    thread {
        val result = runCatching(work)
        runOnUiThread { then(result) }
    }
}
