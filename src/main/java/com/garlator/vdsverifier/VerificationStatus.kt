package com.garlator.vdsverifier

/** The outcome that VerificationResult.fromJson reads from a verification reply. */
enum class VerificationStatus { VALID, INVALID, UNSIGNED }
