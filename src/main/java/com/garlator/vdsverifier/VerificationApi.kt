package com.garlator.vdsverifier

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** Holds the HTTP client that verification requests go through. */
class VerificationApi(val client: OkHttpClient = OkHttpClient())

/** The URL that payloads are posted to; one that is not http(s) throws IllegalArgumentException. */
internal fun verifyEndpoint(endpoint: String): HttpUrl = endpoint.trim().toHttpUrl()
