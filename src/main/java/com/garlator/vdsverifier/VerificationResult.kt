/*
 * Holds the outcome of one verification and builds it from the server's JSON reply. fromJson needs
 * a Boolean "valid" and a "decoded" object, and throws if either is missing. It copies every
 * decoded key as a string field, then reads the optional chain details, per-check flags, barcode
 * format and seal hex.
 */
package com.garlator.vdsverifier

import org.json.JSONObject

data class VerificationResult(
    val status: VerificationStatus,
    val fields: Map<String, String>,
    val details: List<String>,
    val checks: Map<String, Boolean?> = emptyMap(),
    val barcodeFormat: String? = null,
    val sealHex: String? = null
) {
    companion object {
        fun fromJson(json: JSONObject): VerificationResult {
            if (!json.has("valid") || json["valid"] !is Boolean) {
                throw IllegalArgumentException("The server returned an unexpected verification response.")
            }

            val decoded = json.optJSONObject("decoded")
                ?: throw IllegalStateException("The server returned an unexpected verification response.")

            // Each decoded value is stored as the string that optString returns.
            val fields = decoded.keys().asSequence().associateWith { decoded.optString(it) }

            // UNSIGNED takes precedence over the valid flag, so a reply with unsigned true and
            // valid true still gives UNSIGNED.
            val status = when {
                json.optBoolean("unsigned", false) -> VerificationStatus.UNSIGNED
                json.getBoolean("valid") -> VerificationStatus.VALID
                else -> VerificationStatus.INVALID
            }

            val detailsJson = json.optJSONArray("chainDetails")
            val details = detailsJson?.let { array ->
                (0 until array.length()).map { index -> array.optString(index) }
            }.orEmpty()

            // Display labels are mapped to reply keys in insertion order. A key that is missing or
            // not a Boolean gives null, so a check shows as unknown rather than failed.
            val checks = linkedMapOf(
                "Digital signature" to "signatureValid",
                "Certificate chain" to "certificateChainValid",
                "Document profile" to "headerMatchesProfile"
            ).mapValues { (_, key) -> json.opt(key) as? Boolean }

            return VerificationResult(
                status = status,
                fields = fields,
                details = details,
                checks = checks,
                barcodeFormat = json.opt("detectedEncodingFormat") as? String,
                sealHex = json.opt("sealHex") as? String
            )
        }
    }
}
