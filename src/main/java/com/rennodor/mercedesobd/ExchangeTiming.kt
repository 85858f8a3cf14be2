/*
 * Tracks an exchange's start time, taken from monoMs at construction unless given, and its
 * host-gap wait.
 */
package com.rennodor.mercedesobd

data class ExchangeTiming(
    val totalStart: Long = monoMs(),
    val hostGapWaitMs: Long = 0,
)
