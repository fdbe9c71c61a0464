/*
 * How Api.kt cleans a typed service address.
 */
package za.co.dorveren.carspin

import org.junit.Assert.assertEquals
import org.junit.Test

class ApiTest {
    @Test
    fun cleansAddress() {
        assertEquals("http://laptop:8000", cleanUrl("  laptop:8000// "))
        assertEquals("https://laptop", cleanUrl("https://laptop/"))
        assertEquals("", cleanUrl("  "))
    }
}
