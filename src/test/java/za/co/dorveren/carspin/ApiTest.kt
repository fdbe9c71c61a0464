/*
 * Api against the stand-in service: a spin made from photos, and the errors it turns into Refused.
 * Also the address and message rules of ApiKt.kt.
 */
package za.co.dorveren.carspin

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiTest {
    private val api = Api(stub, KEY)

    @Test
    fun makesAndDeletesSpin() {
        val id = api.create("Polo")
        repeat(8) { api.photo(id, it, File.createTempFile("shot", ".jpg").apply { writeBytes(jpeg(40 + it)) }) }
        api.start(id)
        while (api.spin(id).getString("status") == "running") Thread.sleep(50)
        val spin = api.spin(id)
        assertEquals("done", spin.getString("status"))
        assertEquals(8, spin.getJSONArray("frames").length())
        assertEquals("Polo", api.spins().getJSONObject(0).getString("name"))
        api.delete(id)
        val gone = assertThrows(Refused::class.java) { api.spin(id) }
        assertEquals("There is no spin $id.", gone.message)
    }

    @Test
    fun wrongKeyIsRefusedWithHint() {
        val e = assertThrows(Refused::class.java) { Api(stub, "wrong").spins() }
        assertEquals(
            "The API key is wrong. Copy it again from the .env file, or use the Connect button on the service's page.",
            e.explain(),
        )
        assert(IOException("down").explain().startsWith("The service can't be reached."))
    }

    @Test
    fun cleansAddress() {
        assertEquals("http://laptop:8000", cleanUrl("  laptop:8000// "))
        assertEquals("https://laptop", cleanUrl("https://laptop/"))
        assertEquals("", cleanUrl("  "))
    }
}
