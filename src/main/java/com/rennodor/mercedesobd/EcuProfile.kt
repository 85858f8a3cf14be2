/*
 * Pairs an ECU software string with four addresses, three of them defaulted.
 */
package com.rennodor.mercedesobd

import java.util.Locale

data class EcuProfile(
    val software: String,
    val softwareAddress: Int,
    val ltftLowAddress: Int = 0x900C,
    val ltftHighAddress: Int = 0x9014,
    val additiveAddress: Int = 0x9020
)

/**
 * Zero-pads to at least four uppercase hex digits, so 4660 gives 0x1234.
 */
fun addressHex(address: Int): String = "0x%04X".format(Locale.ROOT, address)
