/*
 * Supplies the deadtime node table and running-minimum ticks that Injection validates and reads.
 */
package com.rennodor.mercedesobd

internal data class InjectorCalibration(
    val nodes: List<Int> = listOf(112, 112, 112, 112, 112, 63, 43, 33, 26, 21, 21, 21, 21, 21, 21, 21, 21),
    val minimumTicks: Int = 187,
    val source: String = "404 banco 1, constantes fijas",
    val sha256: String? = null,
)
