@file:JvmName("EcuProfileKt")

package com.rennodor.mercedesobd

import java.util.Locale

/**
 * Locale.ROOT keeps the digits ASCII; pads to four, so 0xAB gives "0x00AB".
 */
fun addressHex(address: Int): String = "0x%04X".format(Locale.ROOT, address)
