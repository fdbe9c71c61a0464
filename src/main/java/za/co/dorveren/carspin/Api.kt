/*
 * Sends requests to the service under url plus "/api" with the key in an X-API-Key header and
 * returns the response body as text. The JSON methods pass through call, and photo builds its own
 * multipart body; both reach send, which opens, writes, reads and always disconnects one
 * connection. Status 300 to 499 becomes Refused, 500 and up becomes IOException.
 *
 * Turns a typed service address into a base URL that Api can extend, and turns a failed call into
 * a message for the user.
 */
package za.co.dorveren.carspin

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Client for the carspin service's HTTP API. A failed call is thrown as
 *  [Refused] for client errors and as [IOException] otherwise. */
class Api(private val url: String, private val key: String) {

    constructor(settings: Settings) : this(settings.url, settings.key)

    /** Up to 30 spins. */
    fun spins(): JSONArray = JSONArray(call("GET", "/spins?limit=30"))

    fun spin(id: String): JSONObject = JSONObject(call("GET", "/spins/$id"))

    /**
     * Posts {"name": name} and returns the response's "id" string; a reply without "id" throws
     * JSONException.
     */
    fun create(name: String): String =
        JSONObject(call("POST", "/spins", JSONObject().put("name", name).toString()))
            .getString("id")

    fun start(id: String): String = call("POST", "/spins/$id/start")

    fun delete(id: String): String = call("DELETE", "/spins/$id")

    /** Uploads one photo of the set as a multipart/form-data request,
     *  streamed with a fixed length. */
    fun photo(id: String, number: Int, file: File) {
        // nanoTime makes the boundary differ between calls, so it marks where the part starts and
        // ends.
        val edge = "----carspin${System.nanoTime()}"
        val head = (
            "--$edge\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n"
        ).toByteArray()
        val tail = "\r\n--$edge--\r\n".toByteArray()
        // The declared length must equal the bytes written, because fixed-length mode needs it: a
        // 120-byte head, a 50000-byte file and a 30-byte tail give 50150.
        send(
            "PUT", "/spins/$id/photos/$number", "multipart/form-data; boundary=$edge",
            head.size + file.length() + tail.size,
        ) { out ->
            out.write(head)
            // The file is copied in chunks rather than loaded into memory.
            file.inputStream().use { it.copyTo(out) }
            out.write(tail)
        }
    }

    private fun call(method: String, path: String, json: String? = null): String {
        val body = json?.toByteArray()
        if (body != null) {
            return send(method, path, "application/json", body.size.toLong()) { it.write(body) }
        }
        // A null type makes send skip the request body entirely, so the 0 length is never used.
        return send(method, path, null, 0L) { }
    }

    private fun send(
        method: String,
        path: String,
        type: String?,
        length: Long,
        write: (OutputStream) -> Unit,
    ): String {
        val conn = URL(url + "/api" + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 8000
            conn.readTimeout = 30000
            conn.setRequestProperty("X-API-Key", key)
            if (type != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(length)
                conn.setRequestProperty("Content-Type", type)
                // use closes the stream, which finishes the body before responseCode waits for the
                // reply.
                conn.outputStream.use(write)
            }
            val code = conn.responseCode
            if (code < 300) {
                return conn.inputStream.bufferedReader().use { it.readText() }
            }
            // With no error body this yields "", which fails to parse, so the generic message is
            // used.
            val error = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val detail = runCatching { JSONObject(error).getString("detail") }
                .getOrDefault("The service answered with error $code.")
            // 401 gets a fixed hint in place of the service's detail.
            if (code < 500) {
                throw Refused(
                    if (code == 401) "The API key is wrong. Copy it again from the .env file, " +
                        "or use the Connect button on the service's page." else detail
                )
            }
            throw IOException(detail)
        } finally {
            conn.disconnect()
        }
    }
}

/** Trims the typed address, drops trailing slashes and adds http:// when
 *  a non-empty address has no scheme. */
fun cleanUrl(typed: String): String {
    val u = typed.trim().trimEnd('/')
    return if (u.isEmpty() || u.startsWith("http://") || u.startsWith("https://"))
        u else "http://$u"
}

/** A message for the user: the service's own reason when it refused the
 *  call, otherwise a hint about reaching the service. */
fun Throwable.explain(): String =
    if (this is Refused) message!!
    else "The service can't be reached. Check that the phone is on the same Wi-Fi and that the laptop is on."
