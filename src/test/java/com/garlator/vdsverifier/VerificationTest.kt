/*
 * Exercises the verification path under Robolectric: show launches MainActivity with payload and
 * endpoint extras and polls its TextView, while a MockWebServer answers the requests that
 * verifyPayload sends. The tests check the JSON request body, the text shown on screen, the error
 * messages for non-JSON, refused and server-error replies, and how VerificationResult.fromJson
 * maps reply fields. Queued replies are taken in order, so the request counts confirm which calls
 * reached the server.
 */
package com.garlator.vdsverifier

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    private val server = MockWebServer()

    /** Launches MainActivity and returns what its screen shows once the call ends. */
    private fun show(payload: ByteArray, endpoint: String): String {
        val intent = Intent().putExtra("payload", payload).putExtra("endpoint", endpoint)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // MainActivity sets a bare TextView as its content view, so the view is the content
        // frame's first child.
        val screen = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        // Polls up to 1000 times and sleeps 10 ms only while the text is empty, so it waits about
        // ten seconds at most for the IO call; idling the main looper each round lets the
        // coroutine resume and set the text.
        repeat(1000) {
            if (screen.text.isEmpty()) Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return screen.text.toString()
    }

    /** The README's start command; skipped in the plain test run. */
    @Test
    fun start() {
        val payload = System.getProperty("payload")
        // Without the payload system property the test is skipped instead of failing.
        assumeTrue(payload != null)
        println(show(File(payload).readBytes(), System.getProperty("endpoint")))
    }

    @Test
    fun showsTheVerificationOfAPayload() {
        server.enqueue(MockResponse().setBody("""{"valid":true,"decoded":{"name":"ERIKA"}}"""))
        val shown = show(byteArrayOf(0xdc.toByte(), 1), server.url("/").toString())
        // The bytes 0xdc, 0x01 are sent base64-encoded as 3AE=.
        assertEquals("""{"text":"3AE=","encoding":"base64"}""", server.takeRequest().body.readUtf8())
        // The shown text is the result's toString, so fields are checked by substring, and the
        // whole text is the failure message.
        assertTrue(shown, "status=VALID" in shown && "name=ERIKA" in shown)
        // A one-byte payload with an empty endpoint is rejected before any request is made, as the
        // request count of 1 confirms.
        assertEquals("This is not a VDS-C payload. Scan a QR from the VDS-C generator.", show(byteArrayOf(1), ""))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun verifyPayloadErrors() {
        fun verify(bytes: ByteArray) = runBlocking { verifyPayload(VerificationApi(), bytes, server.url("/").toString()) }
        // An empty payload is refused before any request, so none of the three queued replies is
        // used here.
        assertThrows(IllegalArgumentException::class.java) { verify(ByteArray(0)) }
        server.enqueue(MockResponse().setBody("<html>"))
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"Key refused."}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        // The replies are used in order: a non-JSON body, then a 403 whose error field becomes the
        // message, then a 500 with no error field, reported by its status code.
        for (message in listOf("The server did not return JSON. Check the API URL.", "Key refused.", "Server error (500).")) {
            assertEquals(message, assertThrows(IllegalStateException::class.java) { verify(byteArrayOf(0xdc.toByte())) }.message)
        }
        assertEquals(3, server.requestCount)
    }

    @Test
    fun fromJsonRules() {
        fun result(json: String) = VerificationResult.fromJson(JSONObject(json))
        assertThrows(IllegalArgumentException::class.java) { result("""{"decoded":{}}""") }
        // The string "true" for valid is rejected the same way as a missing valid, while a missing
        // decoded throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { result("""{"valid":"true","decoded":{}}""") }
        assertThrows(IllegalStateException::class.java) { result("""{"valid":true}""") }
        assertEquals(VerificationStatus.INVALID, result("""{"valid":false,"decoded":{}}""").status)
        // A check with a non-boolean value, as the chain's "yes", or with no field, as the
        // profile, maps to null; the number in decoded becomes a string, and unsigned yields
        // UNSIGNED even though valid is true.
        val checks = mapOf("Digital signature" to false, "Certificate chain" to null, "Document profile" to null)
        assertEquals(
            VerificationResult(VerificationStatus.UNSIGNED, mapOf("n" to "1"), listOf("CSCA", "DS"), checks, "QR", "dc02"),
            result(
                """{"valid":true,"unsigned":true,"decoded":{"n":1},"signatureValid":false,"certificateChainValid":"yes",
                "chainDetails":["CSCA","DS"],"detectedEncodingFormat":"QR","sealHex":"dc02"}"""
            )
        )
    }
}
