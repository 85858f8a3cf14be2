/*
 * Small helpers for monotonic millisecond timing and converting bytes to and from hex text.
 */
package com.rennodor.mercedesobd

import java.util.Locale

fun monoMs(): Long = System.nanoTime() / 1_000_000

/**
 * Unsigned value, so byte 0xFF gives 255 rather than -1.
 */
fun Byte.u(): Int = toInt() and 0xFF
fun ByteArray.hex(): String = joinToString("") { "%02X".format(Locale.ROOT, it.u()) }
fun String.unhex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
