/*
 * Starts the app as the launcher does, or with -Dlink=… as a connect link does (then answering
 * Connect), lets its background calls finish and prints what is on screen. Run: mvn -q test -Dtest=Start
 */
package za.co.dorveren.carspin

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("link")
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("Asked: " + views(it.window!!.decorView).filterIsInstance<android.widget.TextView>().map { v -> v.text })
            it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        repeat(150) { settle { true }; Thread.sleep(20) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        home.words.filter { it.isNotBlank() }.forEach(::println)
    }
}
