/*
 * Holds the raw long-term fuel trim values and the additive correction, and turns them into
 * percentages and an estimated time in milliseconds for logging.
 */
package com.rennodor.mercedesobd

data class FuelCorrections(
    val low: Int,
    val high: Int,
    val additive: Int
) {
    /**
     * Reads the low 16 bits as a two's-complement value, e.g. 0xFFF0 gives -16.
     */
    val additiveSigned: Int
        get() = additive.toShort().toInt()
    // Estimate assuming a tick of about 2.67 µs per raw unit
    val additiveMs: Double
        get() = additiveSigned * Decoder.TICK_US / 1000
    /**
     * Pairs each raw value with its derived value under fixed log keys, including the tick length
     * used for the estimate.
     */
    fun logValues(): Array<Pair<String, Any>> = arrayOf(
        "ltft_low_raw" to low,
        "ltft_high_raw" to high,
        "ltft_low_pct" to Decoder.trim(low),
        "ltft_high_pct" to Decoder.trim(high),
        "additive_raw" to additive,
        "additive_signed_raw" to additiveSigned,
        "additive_ms_est" to additiveMs,
        "additive_tick_us_assumed" to Decoder.TICK_US
    )
}
