/*
 * Keeps the service's address and API key in the app's shared preferences. They are saved as
 * typed and read back the way check tested them: the address cleaned, the key trimmed.
 */
package za.co.dorveren.carspin

import android.content.Context

/** The saved connection to the service; the address starts as R.string.service. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val first = context.getString(R.string.service)

    val url: String get() = cleanUrl(prefs.getString("url", null) ?: first)

    val key: String get() = prefs.getString("key", "")!!.trim()

    /** True once both an address and a key are saved. */
    val ready: Boolean get() = url.isNotEmpty() && key.isNotEmpty()

    fun save(url: String, key: String) = prefs.edit().putString("url", url).putString("key", key).apply()
}
