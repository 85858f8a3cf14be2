/*
 * Carries one injection breakdown and flattens it into an ordered key-value map for logging,
 * adding a few derived flags.
 */
package com.rennodor.mercedesobd

data class InjectionMetrics(
    val raw: Int,
    val totalMs: Double,
    val duty: Double,
    val cycleMs: Double?,
    val deadtimeRaw: Int?,
    val deadtimeMs: Double?,
    val beforeDeadtimeRaw: Int?,
    val beforeDeadtimeMs: Double?,
    val deadtimeFractionPct: Double?,
    val status: String,
) {
    /**
     * linkedMapOf keeps insertion order, so keys come out in this fixed order; the cycle margin is
     * null whenever rpm was 0 and negative when injection outlasts the cycle.
     */
    fun logValues(): Map<String, Any?> = linkedMapOf(
        "F746_raw" to raw,
        "injection_ms_est" to totalMs,
        "injector_duty_est_pct" to duty,
        "duty_over_100_est" to (duty > 100.0),
        "injection_cycle_720_ms" to cycleMs,
        "injection_cycle_margin_ms_est" to cycleMs?.let { it - totalMs },
        "F8C6_calc_raw" to deadtimeRaw,
        "injector_deadtime_ms_est" to deadtimeMs,
        "injection_before_deadtime_raw" to beforeDeadtimeRaw,
        "injection_before_deadtime_ms_est" to beforeDeadtimeMs,
        "injector_deadtime_fraction_pct" to deadtimeFractionPct,
        "injection_breakdown_status" to status,
        "injection_F746_saturated" to (raw == 0xFFFF),
    )
}
