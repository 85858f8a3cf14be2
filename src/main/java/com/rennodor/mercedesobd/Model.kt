/*
 * Holds live session state for display. accept times each new Sample against the last one, flags
 * rising correction values and appends to rolling histories. notice, mode, reject, stop and setEcu
 * change status fields, clear resets everything for a new session, and snapshot copies it all into
 * a Display. Every public method is synchronized on the instance, so snapshot never sees an accept
 * half-applied.
 */
package com.rennodor.mercedesobd

import java.util.ArrayDeque

class Model {
    private var sample: Sample? = null
    private var previous: Sample? = null
    private var count = 0
    private var alertUntil = 0L
    private var lastAlertAt: Long? = null
    private var lastAlertChannels = emptyList<Int>()
    private var status = tr("Selecciona Demo o un adaptador emparejado", "Select Demo or a paired adapter")
    private var mode = "PARADO"
    private var profile = ""
    private var errors = 0
    private var failed = false
    private var ecuProfile: EcuProfile? = null
    private var ecuSoftware: String? = null
    private var ecuIdentificationStatus = "pending"
    /**
     * rpm, load and duty keep the latest 90 values, while knock is unbounded and downsampled in
     * snapshot. times keeps the last 40 timestamps for the rate.
     */
    private val rpm = ArrayDeque<Double>()
    private val load = ArrayDeque<Double>()
    private val duty = ArrayDeque<Double>()
    private val knock = ArrayList<Double>()
    private val times = ArrayDeque<Long>()

    @Synchronized
    fun clear() {
        sample = null; previous = null; count = 0; alertUntil = 0L; lastAlertAt = null; lastAlertChannels = emptyList()
        status = tr("Preparando sesión", "Preparing session"); mode = "INICIANDO"; profile = ""; errors = 0; failed = false
        ecuProfile = null; ecuSoftware = null; ecuIdentificationStatus = "pending"
        rpm.clear(); load.clear(); duty.clear(); knock.clear(); times.clear()
    }

    @Synchronized
    fun notice(s: String) {
        status = s
    }

    @Synchronized
    fun mode(s: String, p: String = "") {
        mode = s
        profile = p
    }

    @Synchronized
    fun reject(s: String) {
        errors++
        failed = true
        // Clearing previous stops the next sample being compared across the failure, while sample
        // is kept so cycleMs still spans the gap.
        previous = null
        status = s
    }

    @Synchronized
    fun stop() {
        // Like reject, stop drops previous so no rise is measured across the stop; failed stays
        // true until the next accept.
        failed = true
        previous = null
        mode = "PARADO"
        status = tr("Sesión detenida · registros guardados", "Session stopped · logs saved")
    }

    @Synchronized
    fun setEcu(selected: EcuProfile?, software: String?, identificationStatus: String) {
        ecuProfile = selected
        ecuSoftware = software
        ecuIdentificationStatus = identificationStatus
    }

    @Synchronized
    fun accept(input: Sample): Pair<Sample, Boolean> {
        // cycleMs is null for the first sample after clear().
        val timed = input.copy(cycleMs = sample?.let { input.at - it.at })
        // A channel rises when its value exceeds the same index in previous. Only the first four
        // channels count, both samples need at least 400 rpm, and they must be 1 to 2000 ms apart.
        // For example, corrections [1,3,2] after [1,2,2] give channel list [2].
        val sustained = previous?.let { old ->
            val diff = timed.at - old.at
            if (diff in 1..2000 && old.rpm >= 400 && timed.rpm >= 400)
                timed.corrections.take(4).mapIndexedNotNull { idx, value -> if (idx < old.corrections.size && value > old.corrections[idx]) idx + 1 else null }
            else emptyList()
        } ?: emptyList()
        val spike = sustained.isNotEmpty()
        // Each spike moves the alert window to 3000 ms past this sample and records the 1-based
        // channels that rose.
        if (spike) { count++; alertUntil = timed.at + 3_000; lastAlertAt = timed.at; lastAlertChannels = sustained }
        previous = timed
        sample = timed
        failed = false
        status = if (spike) tr("Aumento de corrección observado", "Correction increase observed") else tr("Recibiendo datos", "Receiving data")
        fun add(queue: ArrayDeque<Double>, value: Double) {
            queue.add(value)
            if (queue.size > 90) queue.removeFirst()
        }
        add(rpm, timed.rpm.toDouble())
        add(load, timed.load.toDouble())
        add(duty, timed.duty)
        // Retard is collected from the first positive value onward, so leading zeros are skipped
        // but later zeros are kept.
        if (knock.isNotEmpty() || timed.retard > 0) knock.add(timed.retard)
        times.add(timed.at)
        if (times.size > 40) times.removeFirst()
        return timed to spike
    }

    @Synchronized
    fun snapshot(bins: Int = 800): Display {
        val history = when {
            bins <= 0 -> DoubleArray(0)
            knock.size <= bins -> knock.toDoubleArray()
            else -> DoubleArray(bins) { index ->
                var high = 0.0
                val start = knock.size * index / bins
                val end = knock.size * (index + 1) / bins
                for (value in start until end) high = maxOf(high, knock[value])
                high
            }
        }
        // The rate is in samples per second: 40 timestamps spanning 3900 ms give 39 * 1000 / 3900
        // = 10.0. With one timestamp or a zero span, the rate is 0.
        val span = if (times.size > 1) times.last() - times.first() else 0L
        return Display(sample, previous, count, alertUntil, lastAlertAt, lastAlertChannels, status, mode, profile, errors, failed, ecuProfile, ecuSoftware, ecuIdentificationStatus, rpm.toDoubleArray(), load.toDoubleArray(), duty.toDoubleArray(), history, if (span > 0) (times.size - 1) * 1000.0 / span else 0.0)
    }
}
