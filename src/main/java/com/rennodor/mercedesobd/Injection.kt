/*
 * Estimates injector load from a raw injection-time count. dutyPercent gives that time as a share
 * of the 720-degree cycle, and deadtimeTicks interpolates deadtime from a voltage byte over
 * calibration nodes. metrics combines both and picks a status from the first condition that
 * matches, giving the deadtime-excluded remainder only on the running path.
 */
package com.rennodor.mercedesobd

import kotlin.math.abs

internal object Injection {
    val calibration = InjectorCalibration()

    fun dutyPercent(raw: Int, rpm: Int, tickUs: Double = Decoder.TICK_US): Double {
        require(raw >= 0 && rpm >= 0 && tickUs.isFinite() && tickUs > 0) {
            tr("Valores inválidos para estimar el duty", "Invalid values for estimating duty cycle")
        }
        // Ticks become ms, are divided by the 120000/rpm ms cycle and multiplied by 100; e.g. raw
        // 1000 at tickUs 4 is 4 ms, and at 3000 rpm 4*3000/1200 gives 10%.
        return raw * tickUs / 1000 * rpm / 1200
    }

    fun deadtimeTicks(voltageRaw: Int?, cal: InjectorCalibration = calibration): Int? {
        if (voltageRaw == null) return null
        require(voltageRaw in 0..255) { tr("F734 debe ser un byte", "F734 must be a byte") }
        require(cal.nodes.size == 17 && cal.nodes.all { it in 0..255 }) {
            tr("Se requieren 17 nodos de un byte", "17 one-byte nodes are required")
        }
        // High nibble selects the node, low nibble interpolates towards the next one (rounded, 8-bit fraction)
        val index = voltageRaw shr 4
        // The fraction runs 0..240 of 256, so the result never quite reaches the next node; index
        // tops out at 15, which keeps index + 1 within the 17 nodes.
        val fraction = (voltageRaw and 15) shl 4
        val start = cal.nodes[index]
        val end = cal.nodes[index + 1]
        val interpolation = (abs(end - start) * fraction + 128) shr 8
        val byte = if (end >= start) start + interpolation else start - interpolation
        // Example: voltageRaw 90 gives index 5 and fraction 160; nodes 63 and 43 differ by 20,
        // (20*160+128)>>8 = 13, so 63-13 = 50, scaled by 15 to 750 ticks.
        return byte * 15
    }

    fun metrics(
        raw: Int,
        rpm: Int,
        voltageRaw: Int?,
        tickUs: Double = Decoder.TICK_US,
        cal: InjectorCalibration = calibration,
    ): InjectionMetrics {
        val totalMs = raw * tickUs / 1000
        val duty = dutyPercent(raw, rpm, tickUs)
        val dead = deadtimeTicks(voltageRaw, cal)
        val status: String
        val net: Int?
        when {
            rpm == 0 -> { net = null; status = "engine_stopped_request_may_be_retained" }
            raw == 65535 -> { net = null; status = "F746_saturated_cannot_reverse" }
            dead == null -> { net = null; status = "missing_F734" }
            rpm < 600 -> { net = null; status = "low_rpm_start_path_not_excluded" }
            raw - dead < cal.minimumTicks -> { net = null; status = "below_running_minimum_path_not_applicable" }
            else -> { net = raw - dead; status = "running_path_assumed" }
        }
        return InjectionMetrics(
            raw = raw,
            totalMs = totalMs,
            duty = duty,
            cycleMs = rpm.takeIf { it > 0 }?.let { 120_000.0 / it },
            deadtimeRaw = dead,
            deadtimeMs = dead?.times(tickUs)?.div(1000),
            beforeDeadtimeRaw = net,
            beforeDeadtimeMs = net?.times(tickUs)?.div(1000),
            deadtimeFractionPct = if (dead == null || raw == 0 || net == null) null else dead * 100.0 / raw,
            status = status,
        )
    }
}
