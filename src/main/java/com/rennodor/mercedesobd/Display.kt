/*
 * Holds one immutable snapshot of the values shown together: current and previous samples, alert
 * timing, status strings, ECU identification and four numeric series.
 */
package com.rennodor.mercedesobd

/**
 * The generated equals and hashCode compare the DoubleArray fields by reference, not by contents.
 */
data class Display(
    val sample: Sample?,
    val previous: Sample?,
    val count: Int,
    val alertUntil: Long,
    val lastAlertAt: Long?,
    val lastAlertChannels: List<Int>,
    val status: String,
    val mode: String,
    val profile: String,
    val errors: Int,
    val failed: Boolean,
    val ecuProfile: EcuProfile?,
    val ecuSoftware: String?,
    val ecuIdentificationStatus: String,
    val rpm: DoubleArray,
    val load: DoubleArray,
    val duty: DoubleArray,
    val knock: DoubleArray,
    val hz: Double,
)
