package com.rennodor.mercedesobd

// One live sample. `at` is the monotonic stamp (ms) taken when the sample is
// built.
data class Sample(
    val rpm: Int, val injection: Int, val load: Int, val corrections: IntArray,
    val stft: Int = 32768, val ltft: Int = 32768, val coolant: Int = 130,
    val iat: Int = 78, val maf: Int = 0, val advance: Int = 60,
    val throttle: Int = 0, val oxygen: Int = 0, val voltage: Int = 149,
    val pairs: String = "", val at: Long = monoMs(),
    val acquisitionMs: Double = 0.0, val cycleMs: Long? = null,
) {
    /**
     * Computed once, when the sample is built; the getters below read this stored result.
     */
    val injectionMetrics: InjectionMetrics = Injection.metrics(injection, rpm, voltage)
    val injectionMs: Double get() = injectionMetrics.totalMs
    val duty: Double get() = injectionMetrics.duty
    /**
     * Largest correction times 0.75, e.g. 8 gives 6.0; an empty array gives 0.0.
     */
    val retard: Double get() = (corrections.maxOrNull() ?: 0) * 0.75
}
