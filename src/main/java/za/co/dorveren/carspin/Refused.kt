/*
 * An IOException subtype carrying only a message, catchable apart from other I/O failures.
 */
package za.co.dorveren.carspin

import java.io.IOException

class Refused(message: String) : IOException(message)
