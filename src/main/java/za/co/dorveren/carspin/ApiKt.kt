/*
 * Turns a typed service address into a base URL that Api can extend, and turns a failed call into
 * a message for the user.
 */
@file:JvmName("ApiKt")

package za.co.dorveren.carspin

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
