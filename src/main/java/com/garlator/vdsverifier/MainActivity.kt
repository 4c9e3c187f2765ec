/* The app's start: verifies the intent's payload at its endpoint and shows the result or the error. */
package com.garlator.vdsverifier

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = TextView(this).also { setContentView(it) }
        // A missing payload becomes an empty array and a missing endpoint an empty string, so
        // verification always runs and any rejection appears as an error message.
        val bytes = intent.getByteArrayExtra("payload") ?: ByteArray(0)
        val endpoint = intent.getStringExtra("endpoint").orEmpty()
        scope.launch {
            screen.text = try {
                // The network call runs on the IO dispatcher, and the text is set after the
                // coroutine returns to the main thread.
                withContext(Dispatchers.IO) { verifyPayload(VerificationApi(), bytes, endpoint) }.toString()
            } catch (e: Exception) {
                // The message of any exception becomes the screen text.
                e.message
            }
        }
    }

    override fun onDestroy() {
        // Cancels the coroutine started in onCreate together with its scope.
        scope.cancel()
        super.onDestroy()
    }
}
