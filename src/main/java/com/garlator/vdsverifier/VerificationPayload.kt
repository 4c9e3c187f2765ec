/*
 * Sends a scanned VDS-C payload to a verification service and turns its JSON reply into a
 * VerificationResult. The bytes are checked, base64-encoded into a small JSON body and posted with
 * the client held by VerificationApi. The reply goes to VerificationResult.fromJson. A reply that
 * is not JSON, or that has a non-success status, becomes an IllegalStateException.
 */
package com.garlator.vdsverifier

import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** Posts a VDS-C payload to the verification endpoint and parses the JSON reply. */
internal suspend fun CoroutineScope.verifyPayload(
    api: VerificationApi,
    bytes: ByteArray,
    endpoint: String
): VerificationResult {
    // Empty input, or a first byte that is not 0xdc when read unsigned, throws
    // IllegalArgumentException before any network call is made.
    require(bytes.isNotEmpty() && (bytes[0].toInt() and 0xff) == 0xdc) {
        "This is not a VDS-C payload. Scan a QR from the VDS-C generator."
    }

    val url = verifyEndpoint(endpoint)
    val requestJson = JSONObject().apply {
        put("text", bytes.toByteString().base64())
        put("encoding", "base64")
    }
    val request = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .post(requestJson.toString().toRequestBody("application/json".toMediaType()))
        .build()

    return api.client.newCall(request).execute().use { response ->
        val bodyText = response.body?.string().orEmpty()
        // The body is parsed before the status check so that an error reply can supply its own
        // "error" message. An empty body also fails here.
        val responseJson = runCatching { JSONObject(bodyText) }
            .getOrElse { throw IllegalStateException("The server did not return JSON. Check the API URL.") }
        if (!response.isSuccessful) {
            throw IllegalStateException(responseJson.optString("error", "Server error (${response.code})."))
        }
        VerificationResult.fromJson(responseJson)
    }
}
