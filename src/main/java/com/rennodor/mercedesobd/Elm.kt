/*
 * Runs a diagnostic session through an ELM327-style adapter. command() paces bus requests by a
 * host gap and passes them to the Wire. at() and query() interpret the replies and recover from a
 * rejected suffix or NO DATA by undoing timing changes through rollback(). setup() opens the link,
 * after which the higher-level methods read and clear faults, take live samples, identify the ECU
 * software from ROM and read correction words. All calls share the pacing state (gap, lastBus, the
 * p3/p4 and host-gap flags, fallbacks): optimize() may lower the gap after measuring samples,
 * rollback() restores the 60 ms defaults, and readFuelCorrections() needs a prior successful
 * identifyEcu().
 */
package com.rennodor.mercedesobd

import java.util.Locale
import kotlin.math.min

// High-level ELM327-compatible bus operation. Optional STN and host-gap timing
// is accepted only after live samples show it is faster.
internal class Elm(
    private val wire: Wire,
    private val log: Events,
    var fast: Boolean = true,
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = ::monoMs,
) {
    // End time of the last bus exchange; null until the first one, so the first bus command is
    // never delayed.
    private var lastBus: Long? = null
    // Minimum milliseconds from the end of one bus exchange to the start of the next; set to 0
    // once STN P3 pacing is accepted, or to 20 or 0 by the ELM probe.
    private var gap = 60L
    // p3 and p4 record which STN timing commands are in effect, so rollback() knows what to undo.
    private var p3 = false
    private var p4 = false
    // hostGapTuned means the ELM probe chose a gap below 60 ms; hostGapProbing is true only while
    // that probe is running.
    private var hostGapTuned = false
    private var hostGapProbing = false
    // Together these limit the ELM host-gap probe to one run; the disabled flag also blocks it
    // after a rollback or timeout.
    private var elmTimingProbeCompleted = false
    private var elmTimingProbeDisabled = false
    // Counts rollbacks; the benchmarks compare it with an earlier value to tell whether a recovery
    // happened during a trial.
    private var fallbacks = 0
    var profile: String = "ELM compatible"
        private set
    var ecuProfile: EcuProfile? = null
        private set
    var ecuSoftware: String? = null
        private set
    var ecuIdentificationStatus: String = "pending"
        private set
    var stn: Boolean = false
        private set

    // Only bus requests are paced; AT and ST commands are sent at once and do not move lastBus.
    // Example: with gap 60 and the last bus reply 25 ms ago, the call sleeps 35 ms, and the
    // measured sleep is reported to the wire as hostWait.
    fun command(cmd: String, timeout: Long = 6000L): String {
        // Checking for interruption here lets a cancelled worker stop before the next exchange is
        // sent.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        val queued = now()
        val bus = !cmd.startsWith("AT") && !cmd.startsWith("ST")
        var hostWait = 0L
        if (bus) {
            val last = lastBus
            if (last != null) {
                val elapsed = now() - last
                val wait = gap - elapsed
                if (wait > 0) {
                    val waitStart = now()
                    pause(wait)
                    hostWait = now() - waitStart
                }
            }
        }
        val response = wire.exchange(
            cmd,
            timeout,
            ExchangeTiming(queued, hostWait),
        )
        // The timestamp is taken after the reply, so the gap counts from the end of one exchange,
        // not from its start.
        if (bus) lastBus = now()
        return response
    }

    // Success means "OK" appears as a whitespace-separated token. A rejected command throws unless
    // optional, in which case false is returned.
    fun at(cmd: String, optional: Boolean = false): Boolean {
        val response = command(cmd)
        val ok = response.uppercase(Locale.ROOT).split(Regex("\\s+")).contains("OK")
        if (!ok && !optional) throw DiagnosticException(tr("$cmd rechazado: ${response.take(120)}", "$cmd rejected: ${response.take(120)}"))
        return ok
    }

    // Returns false when no timing change is active. Otherwise it restores P4 to 5 before clearing
    // the flag, returns to a 60 ms gap, and permanently disables the ELM probe if an ELM gap was
    // being used or tested.
    fun rollback(reason: String): Boolean {
        val elmGapActive = hostGapTuned || hostGapProbing
        if (!p3 && !p4 && !elmGapActive) return false
        if (p4) { at("STIP4 5"); p4 = false }
        gap = 60L
        p3 = false
        hostGapTuned = false
        hostGapProbing = false
        if (elmGapActive) elmTimingProbeDisabled = true
        fallbacks++
        profile = if (stn) "STN compatible" else "ELM compatible"
        log.event("transport_fallback", "reason" to reason, "host_gap_ms" to 60, "p4_ms" to if (stn) 5 else null, "elm_timing_probe_disabled" to elmTimingProbeDisabled)
        return true
    }

    // The " 1" suffix is the single-response request; it is added only while fast mode holds and
    // the caller allows it.
    private fun queryRequest(payload: String, optimized: Boolean): String =
        payload + if (fast && optimized) " 1" else ""

    // A "?" reply to a suffixed request turns off fast mode for the rest of the session and
    // resends without the suffix. NO DATA to a 22 or 2A request causes one rollback and one retry,
    // and that second reply is returned whatever it holds.
    fun query(payload: String, optimized: Boolean = true): String {
        var response = command(queryRequest(payload, optimized))
        if (response.trim() == "?" && fast && optimized) {
            fast = false
            if (hostGapTuned || hostGapProbing) rollback(tr("Sufijo de una respuesta rechazado", "Single-response suffix rejected"))
            response = command(payload)
        }
        if (response.contains("NO DATA", ignoreCase = true) && (payload.startsWith("22") || payload.startsWith("2A"))) {
            log.event("recovery", "payload" to payload)
            rollback("NO DATA")
            response = command(queryRequest(payload, optimized))
        }
        return response
    }

    // Order matters: identify the adapter, close any previous protocol session, wait 6 s, then
    // configure ISO 14230 slow init to address 01 with a fixed header, no wakeup, no adaptive
    // timing and a fixed timeout, before starting the slow init with ATSI.
    fun setup(notice: (String) -> Unit) {
        at("ATE0")
        val identity = command("ATI").trim()
        notice(tr("Adaptador: $identity", "Adapter: $identity"))
        val stnIdentity = command("STI", 2_000).trim()
        // STN support is inferred only from the STI reply matching an STN part number or OBDLINK;
        // that reply decides the STDI query and the optimize() path.
        stn = stnIdentity.contains(Regex("\\bSTN\\d+\\b|OBDLINK", RegexOption.IGNORE_CASE))
        val stnHardware = if (stn) command("STDI", 2_000).trim() else null
        log.event("adapter_details", "identity" to identity, "firmware" to stnIdentity, "hardware" to stnHardware)
        at("ATPC")
        notice(tr("Cerrando sesión anterior · 6 s", "Closing previous session · 6 s"))
        pause(6_000)
        for (cmd in listOf("ATD", "ATE0", "ATL0", "ATS0", "ATH0", "ATM0", "ATSP4", "ATIIA01", "ATSH8101F1", "ATSW00", "ATAT0", "ATST80")) at(cmd)
        var keywordDisabled = false
        // Three spellings of the keyword-disable command are tried, and the first one acknowledged
        // with OK ends the loop; none succeeding is only logged.
        for (cmd in listOf("ATKW0", "AT KW0", "AT KW 0")) {
            if (at(cmd, true)) {
                keywordDisabled = true
                break
            }
        }
        log.event("keyword_check", "disabled_acknowledged" to keywordDisabled)
        at("ATAL", true)
        notice(tr("Inicializando Mercedes · dirección 01", "Starting Mercedes diagnostics · address 01"))
        // The slow init gets 20 s. Keywords and protocol are read before the reply is checked for
        // ERROR, UNABLE or BUS BUSY.
        val initialization = command("ATSI", 20_000)
        val keywords = command("ATKW").trim()
        command("ATDP")
        if (listOf("ERROR", "UNABLE", "BUS BUSY").any { initialization.contains(it, ignoreCase = true) }) {
            throw DiagnosticException(tr("Inicialización fallida: $initialization", "Initialization failed: $initialization"))
        }
        verifyLink()
        log.event("ecu_link_verified", "keywords" to keywords, "keyword_disable_acknowledged" to keywordDisabled)
    }

    // Reads identifier 1104 without the single-response suffix; any exception from
    // Decoder.positive propagates out of setup().
    fun verifyLink() {
        val identification = query("221104", optimized = false)
        Decoder.positive(identification, 0x22, "621104", 5)
    }

    fun readFaults(): List<FaultCode> {
        // Rolling back first makes the fault read run with the default 60 ms gap and no STN P4
        // change.
        rollback("DTC")
        val faults = FaultCodes.decode(command("A1", 30_000))
        log.event("dtc_read", "codes" to faults.map { it.code }, "records" to faults.map { it.raw })
        return faults
    }

    fun clearFaults() {
        // Same rollback as readFaults, so the gate read and the clear both use default timing.
        rollback("DTC")
        // Fault memory is only cleared while the engine is stopped (RPM word is zero).
        val gate = query("221104", optimized = false)
        val rpm = Decoder.word(Decoder.positive(gate, 0x22, "621104", 5), 3)
        if (rpm != 0) throw DiagnosticException(tr("Para borrar averías, apaga el motor y deja el contacto puesto", "To clear faults, stop the engine and leave the ignition on"))
        // Service 0x14 clears fault memory; the reply is checked against the positive prefix 54.
        Decoder.positive(query("14", optimized = false), 0x14, "54", 1)
        log.event("dtc_clear", "acknowledged" to true)
    }

    // Each identifier in Decoder.ids is defined into the group with a 1-based position, then the
    // group is read once without the suffix to produce the first sample.
    fun defineGroup(): Sample {
        Decoder.ids.forEachIndexed { index, id ->
            val response = query(Decoder.definition(index + 1, id))
            Decoder.positive(response, 0x2C, "6C01D2", 3)
        }
        return Decoder.grouped(query("2A0101", optimized = false))
    }

    // Group mode makes one 2A0101 request. Otherwise one 2211xx request is sent per identifier,
    // its two data bytes at offsets 3..4 are joined in order and passed to Decoder.pairs.
    // acquisitionMs includes any pacing sleep.
    fun acquire(group: Boolean): Sample {
        val start = now()
        val sample = if (group) Decoder.grouped(query("2A0101")) else Decoder.ids.flatMap {
            val p = "%02X".format(it)
            Decoder.positive(query("2211$p"), 0x22, "6211$p", 5).copyOfRange(3, 5).toList()
        }.toByteArray().let(Decoder::pairs)
        val end = now()
        return sample.copy(at = end, acquisitionMs = (end - start).toDouble())
    }

    // Only even addresses up to 0xFFFE are accepted. Example: 0x1234 sends "23001234", expects the
    // prefix "63001234" and returns the word at offset 4.
    private fun readMemoryWord(address: Int): Int {
        require(address in 0..0xFFFE && address and 1 == 0) { tr("Dirección de palabra inválida", "Invalid word address") }
        val suffix = "00%04X".format(address)
        val response = query("23$suffix")
        return Decoder.word(Decoder.positive(response, 0x23, "63$suffix", 6), 4)
    }

    // Probes each distinct software address from the known profiles. A candidate must start with
    // the word 0x3131, which gives the "11" the pattern needs, and must hold a 13-character
    // reference matching 114.dddddd.dd.
    fun identifyEcu(notice: (String) -> Unit): EcuProfile? {
        ecuProfile = null
        ecuSoftware = null
        ecuIdentificationStatus = "unverified"
        notice(tr("Identificando software ECU · leyendo referencia en ROM", "Identifying ECU software · reading ROM reference"))
        // Words already read are reused across candidate addresses.
        val wordCache = HashMap<Int, Int>()
        // Nested helper that shares one cache, so a word read while testing one address is not
        // read again for an overlapping candidate.
        fun cachedWord(address: Int): Int = wordCache.getOrPut(address) { readMemoryWord(address) }
        var failureReason: String? = tr("No se encontró una referencia de software conocida", "No known software reference found")
        for (address in EcuProfiles.all.map { it.softwareAddress }.distinct()) {
            try {
                if (cachedWord(address) != 0x3131) continue
                val bytes = ByteArray(14)
                for (index in 0 until 7) {
                    val word = cachedWord(address + index * 2)
                    // Each word is stored low byte first, so 7 words fill 14 bytes; the first 13
                    // hold the reference text.
                    bytes[index * 2] = word.toByte()
                    bytes[index * 2 + 1] = (word ushr 8).toByte()
                }
                val software = String(bytes.copyOf(13), Charsets.US_ASCII)
                if (!software.matches(Regex("114\\.[0-9]{6}\\.[0-9]{2}"))) continue
                ecuSoftware = software
                val selection = EcuProfiles.bySoftware[software]
                // A valid reference whose profile is missing, or is listed under another address,
                // ends the search: ecuSoftware stays set but no profile is chosen.
                if (selection == null || selection.softwareAddress != address) {
                    ecuIdentificationStatus = "unknown_software"
                    // No correction or writable memory address is inferred from unverified firmware.
                    failureReason = tr("Referencia ROM sin perfil de direcciones validado", "ROM reference has no verified address profile")
                    break
                }
                ecuProfile = selection
                ecuIdentificationStatus = "identified_rom"
                log.event(
                    "ecu_identification",
                    "software" to selection.software,
                    "status" to ecuIdentificationStatus,
                    "method" to "ROM",
                    "software_address" to addressHex(address),
                    "ltft_low_address" to addressHex(selection.ltftLowAddress),
                    "ltft_high_address" to addressHex(selection.ltftHighAddress),
                    "stored_corrections_available" to true,
                    "additive_address" to addressHex(selection.additiveAddress),
                    "corrections_read_policy" to "on_demand",
                )
                notice(tr("ECU ${selection.software} · perfil de correcciones seleccionado", "ECU ${selection.software} · correction profile selected"))
                return selection
            } catch (error: LinkTimeout) {
                // A link timeout is rethrown so it ends identification instead of being logged as
                // a probe error.
                throw error
            } catch (error: DiagnosticException) {
                // Other diagnostic errors are logged and the next address is tried, except for
                // negative codes 0x11, 0x12 and 0x33, which end the loop.
                ecuIdentificationStatus = "read_error"
                failureReason = error.message ?: error.toString()
                log.event("ecu_identification_probe_error", "stage" to "ROM", "address" to addressHex(address), "error" to failureReason)
                // Stop probing once the ECU rejects memory reads as unsupported or protected.
                if (error is NegativeResponse && error.code in listOf(0x11, 0x12, 0x33)) break
            }
        }
        // Reached after every address fails or after a break; the status left by the last attempt
        // is logged.
        log.event("ecu_identification", "software" to ecuSoftware, "status" to ecuIdentificationStatus, "reason" to failureReason, "method" to "ROM", "stored_corrections_available" to false)
        notice(tr("ECU sin perfil verificado · lectura de correcciones no disponible", "ECU profile unverified · correction readings unavailable"))
        return null
    }

    fun readFuelCorrections(): FuelCorrections {
        // Without an identified profile, no memory address is read.
        val selection = ecuProfile ?: throw DiagnosticException(tr("Lectura de correcciones no disponible: software ECU sin verificar", "Correction readings unavailable: unverified ECU software"))
        return FuelCorrections(
            low = readMemoryWord(selection.ltftLowAddress),
            high = readMemoryWord(selection.ltftHighAddress),
            additive = readMemoryWord(selection.additiveAddress),
        )
    }

    // Does nothing once fast mode is off. Adapters not detected as STN use the ELM host-gap probe
    // instead.
    fun optimize(group: Boolean, publish: (Sample) -> Unit, notice: (String) -> Unit) {
        if (!fast) return
        if (!stn) {
            optimizeElm(group, publish, notice)
            return
        }
        profile = "STN compatible"
        // When STPTRQ 60 is accepted, the adapter paces requests and the host gap drops to 0.
        if (at("STPTRQ 60", optional = true)) {
            p3 = true
            gap = 0L
            profile = "STN P3 adaptador"
        }
        if (!group) return
        notice(tr("OBDLink · midiendo tiempos", "OBDLink · measuring timings"))
        try {
            val baseline = mutableListOf<Double>()
            // Four baseline group samples are shown and kept. The benchmark stops early if fast
            // mode has been lost or any fallback has been recorded.
            repeat(4) { baseline += acquire(true).also(publish).acquisitionMs.also { if (fallbacks > 0 || !fast) return } }
            val rawTrial = mutableListOf<Double>()
            // If STIP4 0 is rejected, the benchmark ends and the P3 setting stays.
            if (!at("STIP4 0", optional = true)) return
            p4 = true
            // Six samples with P4=0; a fallback or loss of fast mode during them rolls back and
            // ends the benchmark.
            repeat(6) { rawTrial += acquire(true).also(publish).acquisitionMs.also { if (fallbacks > 0 || !fast) { rollback(tr("Atajo rechazado", "Shortcut rejected")); return } } }
            val baselineMedian = median(baseline.drop(1))
            val trialMedian = median(rawTrial.drop(1))
            // The first sample of each set is dropped. Example: a baseline median of 100 ms needs
            // a trial median below 97 ms; otherwise P4 goes back to 5.
            val accepted = trialMedian < baselineMedian * 0.97
            if (accepted) profile = "STN rápido P4=0" else { at("STIP4 5"); p4 = false }
            log.event("transport_benchmark", "baseline_ms" to baseline, "trial_ms" to rawTrial, "p4_zero_accepted" to accepted)
        } catch (error: LinkTimeout) {
            throw error
        } catch (error: DiagnosticException) { rollback(error.message ?: tr("Error prueba", "Trial error")) }
    }

    // Runs at most once per session, and only in group mode. It times 60, 20 and 0 ms gaps and
    // then 60 ms again as a control.
    private fun optimizeElm(group: Boolean, publish: (Sample) -> Unit, notice: (String) -> Unit) {
        if (!group || elmTimingProbeDisabled || elmTimingProbeCompleted) return
        hostGapProbing = true
        hostGapTuned = false
        // Records the fallback count at the start, so any rollback during the trial cancels it in
        // collect().
        val generation = fallbacks
        val baseline = mutableListOf<Double>()
        val trial20 = mutableListOf<Double>()
        val trial0 = mutableListOf<Double>()
        val control = mutableListOf<Double>()
        val outcome = linkedMapOf<String, Any?>(
            "selected_host_gap_ms" to 60L,
            "gain_ms" to 0.0,
            "gain_pct" to 0.0,
            "failed" to false,
            "reason" to null,
        )
        // Takes runs + 1 acquisitions and keeps all but the first.
        fun collect(waitMs: Long, runs: Int, samples: MutableList<Double>) {
            gap = waitMs
            repeat(runs + 1) { index ->
                val native = acquire(true)
                publish(native)
                // Abort if recovery disabled the probe, a rollback happened or the "?" fallback
                // turned off fast mode; the thrown exception triggers the rollback path below.
                if (elmTimingProbeDisabled || fallbacks != generation || !fast) {
                    throw DiagnosticException(
                        tr("Prueba cancelada tras recuperar la comunicación", "Trial cancelled after recovering communication")
                    )
                }
                val measured = native.acquisitionMs
                if (!measured.isFinite() || measured <= 0.0) {
                    throw DiagnosticException(
                        tr("Duración de adquisición inválida durante la prueba", "Invalid acquisition duration during trial")
                    )
                }
                // The first sample is warm-up but remains on screen. Only later samples
                // influence the selected host gap.
                if (index > 0) samples += measured
            }
        }
        // A gain must be at least 8 ms and at least 3%. Example: reference 200 ms, trial20 190 ms
        // gives 10 ms and 190 ≤ 194, so 20 is chosen; a trial0 of 185 ms beats the reference but
        // is only 5 ms under trial20, so 20 stays.
        fun worthwhile(candidate: Double, reference: Double) = reference - candidate >= 8.0 && candidate <= reference * 0.97
        notice(tr("ELM · comprobando espera del programa (60 / 20 / 0 ms)", "ELM · testing host wait (60 / 20 / 0 ms)"))
        try {
            collect(60L, 6, baseline)
            collect(20L, 6, trial20)
            collect(0L, 6, trial0)
            collect(60L, 3, control)
            val baselineMedian = median(baseline)
            val controlMedian = median(control)
            // Using the lower of the baseline and control medians keeps drift during the trial
            // from making a shorter gap look better.
            val reference = min(baselineMedian, controlMedian)
            val trial20Median = median(trial20)
            val trial0Median = median(trial0)
            var selected = 60L
            var selectedMedian = reference
            if (worthwhile(trial20Median, reference)) {
                selected = 20L
                selectedMedian = trial20Median
            }
            if (worthwhile(trial0Median, reference) && (selected == 60L || worthwhile(trial0Median, trial20Median))) {
                selected = 0L
                selectedMedian = trial0Median
            }
            gap = selected
            hostGapTuned = selected < 60L
            profile = if (hostGapTuned) "ELM host $selected ms" else "ELM compatible"
            outcome.putAll(
                mapOf(
                    "baseline_median_ms" to baselineMedian,
                    "control_median_ms" to controlMedian,
                    "reference_median_ms" to reference,
                    "trial_20_median_ms" to trial20Median,
                    "trial_0_median_ms" to trial0Median,
                    "selected_host_gap_ms" to selected,
                    "gain_ms" to reference - selectedMedian,
                    "gain_pct" to (reference - selectedMedian) / reference * 100,
                )
            )
        } catch (error: LinkTimeout) {
            outcome["failed"] = true
            outcome["reason"] = error.message
            // Stop further timing experiments after a timeout.
            elmTimingProbeDisabled = true
            throw error
        } catch (error: InterruptedException) {
            outcome["failed"] = true
            outcome["reason"] = tr("Prueba interrumpida por el usuario", "Trial interrupted by user")
            throw error
        } catch (error: DiagnosticException) {
            // hostGapProbing is still true here, so rollback() resets the gap to 60 ms and
            // disables further probing.
            rollback(error.message ?: tr("Error prueba", "Trial error"))
            outcome["failed"] = true
            outcome["reason"] = error.message
        } finally {
            // Every outcome marks the probe as completed and logs the measurements collected so
            // far.
            hostGapProbing = false
            elmTimingProbeCompleted = true
            log.event(
                "elm_transport_benchmark",
                "baseline_ms" to baseline,
                "trial_20_ms" to trial20,
                "trial_0_ms" to trial0,
                "control_ms" to control,
                *outcome.toList().toTypedArray(),
                "profile" to profile,
                "timing_basis" to "host_acquisition_including_wait_not_kline",
                "disabled" to elmTimingProbeDisabled,
            )
        }
        // Reached only on success or after a handled diagnostic error.
        notice("${I18n.profile(profile)}${tr(" · lectura preparada", " · ready to read")}")
    }

    // Example: [3, 1, 2] gives 2 and [4, 1, 3, 2] gives 2.5; an empty list throws
    // IndexOutOfBoundsException.
    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        return if (sorted.size % 2 == 1) sorted[sorted.size / 2] else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
    }
}
