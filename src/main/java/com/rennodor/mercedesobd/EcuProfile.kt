package com.rennodor.mercedesobd

/**
 * Defaults hold the LTFT and additive addresses most profiles share.
 */
data class EcuProfile(
    val software: String,
    val softwareAddress: Int,
    val ltftLowAddress: Int = 0x900C,
    val ltftHighAddress: Int = 0x9014,
    val additiveAddress: Int = 0x9020
)
