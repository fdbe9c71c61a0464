/*
 * The app's home screen is a scrolling column with a title, a New spin button, a Settings button
 * and a list that is rebuilt on every resume. The list shows photo walks still stored under
 * filesDir first. After them comes either a connect form, when settings are not ready, or the
 * spins fetched through later from Api. Connecting starts from an incoming link or from the form,
 * and both go through check, which saves settings only after a spins request succeeds and then
 * refreshes. Every delete waits for a confirming dialog first.
 */
package za.co.dorveren.carspin

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONObject

// The photos you have taken wait on this screen, next to whether this phone
// is connected to the service and the spins it has made.
class MainActivity : Activity() {
    /**
     * This is a getter, so each use builds a new Settings(this) and reads the stored values
     * afresh, including right after check saves them.
     */
    private val settings: Settings get() = Settings(this)
    /**
     * refresh clears and refills this container, so it must be assigned here before onResume first
     * calls refresh.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(column(
            text("Car Spin", 26f),
            text("Walk around a car, take 24 photos, and turn it on your screen."),
            button("New spin", primary = true) {
                startActivity(Intent(this@MainActivity, CaptureActivity::class.java))
            },
            button("Settings") { edit() },
            list,
        )) })

        // This runs only on first creation; when the activity is recreated with saved state, the
        // same launch link is not offered a second time.
        if (state == null) connect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that arrives while this activity already exists lands here instead of in
        // onCreate.
        connect(intent)
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so walks and spins changed on other screens show up
        // on return.
        refresh()
    }

    // A link carrying url and key. One yes or no, then a quiet test, and only
    // then is it saved.
    private fun connect(intent: Intent) {
        val link = intent.data ?: return
        // A missing url parameter becomes an empty string, which the next check rejects.
        val target = cleanUrl(link.getQueryParameter("url") ?: "")
        val key = link.getQueryParameter("key") ?: ""
        if (target.isEmpty() || key.isEmpty()) return

        AlertDialog.Builder(this)
            .setTitle("Connect to this service?")
            .setMessage("Your photos will be sent to $target")
            .setPositiveButton("Connect") { _, _ ->
                check(target, key) { }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Test the address and the key by asking for the spins. The settings are
    // only written once that answers, so a bad key never gets saved.
    private fun check(url: String, key: String, failed: (String) -> Unit) {
        later(
            work = { Api(cleanUrl(url), key.trim()).spins() },
            then = { result ->
                result.onSuccess {
                    // The url and key are stored exactly as passed in; the cleaned url and trimmed
                    // key are used only for the test request.
                    settings.save(url, key)
                    say("Connected")
                    refresh()
                }
                result.onFailure {
                    // The same explained text goes to the caller's callback and to a toast.
                    failed(it.explain())
                    say(it.explain())
                }
            },
        )
    }

    private fun say(words: String) = Toast.makeText(this, words, Toast.LENGTH_LONG).show()

    /**
     * The dialog has only Close, because connecting is done by the form's own button.
     */
    private fun edit(): AlertDialog =
        AlertDialog.Builder(this)
            .setTitle("Service")
            .setView(form(settings.url, settings.key))
            .setNegativeButton("Close", null)
            .show()

    private fun form(address: String, known: String): LinearLayout {
        val url = EditText(this).apply { setText(address); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        val key = EditText(this).apply {
            hint = "Paste the API key"; setText(known); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        val answer = text("")
        val go = button("Connect", primary = true) {
            // A blank key sends no request; the address is not checked here.
            if (key.text.isBlank()) {
                answer.text = "Fill in the API key first."
            } else {
                answer.text = "Connecting"
                // Failures are written under the form, while success shows a toast and refreshes
                // the main list behind the dialog.
                check(url.text.toString(), key.text.toString()) { answer.text = it }
            }
        }
        return column(text("Address"), url, text("API key"), key, go, answer)
    }

    private fun refresh() {
        list.removeAllViews()

        // Walks still waiting on this phone to be sent.
        Walk.waiting(filesDir).forEach { walk ->
            when {
                // A walk with fewer than 8 photos, for example 5, is removed from disk and never
                // listed.
                walk.photos.size < FEWEST -> walk.delete() // too few photos to offer
                else -> {
                    list.add(text("${walk.name}: ${walk.photos.size} photos on this phone", 18f), bottom = 24)
                    list.add(
                        button("Send and make the spin", primary = true) {
                            // The send screen is handed the walk's folder name, not the walk
                            // itself.
                            startActivity(Intent(this, SendActivity::class.java).putExtra("walk", walk.folder.name))
                        }
                    )
                    list.add(button("Delete these photos") {
                        sure("Delete these ${walk.photos.size} photos?") {
                            walk.delete()
                            refresh()
                        }
                    })
                }
            }
        }

        // Waiting walks are listed even without a connection; the return skips the spins request.
        if (!settings.ready) {
            list.add(text("Connect to the background service", 20f), bottom = 24)
            list.add(
                text("You can take photos now, but they can only be sent once the app is connected. The easy way: open the service's page in this phone's browser, sign in, and press Connect this phone."),
            )
            list.add(button("Open the page") { open(settings.url) })
            // The form is filled with the saved address but an empty key.
            list.add(form(settings.url, ""), bottom = 0)
            return
        }

        // This placeholder is overwritten by either the explained error or the list heading.
        val status = text("Loading spins")
        list.add(status, bottom = 24)

        later(
            work = { Api(settings).spins() },
            then = { result ->
                result.onFailure { status.text = it.explain() }
                result.onSuccess { spins ->
                    val shown = (0 until spins.length()).map { spins.getJSONObject(it) }
                        .filter { it.getString("status") != "uploading" }
                    status.text = if (shown.isEmpty()) "No spins yet." else "Spins"
                    shown.forEach { row(it) }
                }
            },
        )
    }

    private fun row(spin: JSONObject) {
        val id = spin.getString("id")
        list.add(text(spin.getString("name"), 18f), bottom = 20)
        // Any status other than done or failed shows progress as a fraction times 100, cut down to
        // a whole number, so 0.427 shows 42%.
        when (spin.getString("status")) {
            "done" -> list.add(button("Open", primary = true) {
                startActivity(Intent(this, ViewerActivity::class.java).putExtra("id", id))
            })
            "failed" -> list.add(text(spin.getString("error")))
            else -> list.add(text("Being made: ${(spin.getDouble("progress") * 100).toInt()}%"))
        }
        // Delete is offered for every status except running, including done and failed spins.
        if (spin.getString("status") != "running") {
            list.add(button("Delete") {
                sure("Delete this spin?") {
                    // then refreshes whatever the delete returned, so a failed delete simply
                    // leaves the spin listed.
                    later(work = { Api(settings).delete(id) }, then = { refresh() })
                }
            })
        }
    }

    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            say("No browser was found. Open $url yourself.")
        }
    }

    /**
     * yes runs only from the positive button, labelled Delete; Cancel just closes the dialog.
     */
    private fun sure(question: String, yes: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton("Delete") { _, _ -> yes() }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
