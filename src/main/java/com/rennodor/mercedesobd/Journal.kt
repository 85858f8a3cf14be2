/*
 * Records one diagnostic session as two sibling files: a JSON Lines event stream and a CSV of
 * samples. The constructor creates the directory, opens both writers, writes the CSV header and a
 * "session" event that lists the conversion assumptions and calibration in use. Each sample writes
 * one CSV row and then mirrors the same values as a "csv_sample" event. Flushing of both writers
 * is driven only from event, so CSV rows reach disk on the JSON schedule. Writes and close are
 * synchronized on the instance.
 */
package com.rennodor.mercedesobd

import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Appends diagnostic events without forcing synchronous disk IO on every telemetry sample. */
class Journal(root: File, private val demo: Boolean, adapterTuning: Boolean = true) : Events, Closeable {
    /**
     * The UTC timestamp has millisecond precision; the nanoTime suffix on the file name makes it
     * less likely that two journals opened in the same millisecond share a name.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")
        .withZone(ZoneOffset.UTC).format(Instant.now())

    /**
     * Kotlin runs initializers in declaration order, so the directory must exist before the
     * FileOutputStream fields below try to open files in it.
     */
    init {
        root.mkdirs()
    }

    val jsonFile = File(root, "me21_${stamp}_${System.nanoTime()}.jsonl")
    /**
     * The CSV file takes the JSON file's base name, so a session's two files differ only by
     * extension.
     */
    val csvFile = File(root, jsonFile.nameWithoutExtension + ".csv")
    /**
     * Each writer has an 8192-char buffer, and text reaches disk only on the periodic flush in
     * event or on close.
     */
    private val json = BufferedWriter(OutputStreamWriter(FileOutputStream(jsonFile), Charsets.UTF_8), 8192)
    private val csv = BufferedWriter(OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8), 8192)
    /**
     * Holds the monoMs value of the last flush and starts at zero, so the first event flushes
     * whenever monoMs already exceeds 1000.
     */
    private var flushed = 0L
    /**
     * Holds the s.at value of the first sample, so CSV time offsets start at 0 for that row.
     */
    private var csvStartedAt: Long? = null

    /**
     * The header row must be written before any sample row. Adapter tuning and the timing probe
     * are reported as false in demo mode, whatever adapterTuning says.
     */
    init {
        csv.write(CsvLog.row(CsvLog.fields))
        event(
            "session",
            "demo" to demo,
            "platform" to "android_native",
            "tick_us_assumed" to Decoder.TICK_US,
            "injection_tick_conversion_verified" to false,
            "injection_duty_basis" to "F746 common request; one pulse per 720 degrees assumed; not measured output duty",
            "injector_deadtime_source" to Injection.calibration.source,
            "injector_calibration_sha256" to Injection.calibration.sha256,
            "injector_deadtime_curve" to Injection.calibration.nodes,
            "injector_deadtime_is_direct_ram_read" to false,
            "injector_minimum_ticks" to Injection.calibration.minimumTicks,
            "voltage_scale_V_per_raw_assumed" to Decoder.VOLT_SCALE,
            "voltage_conversion_verified" to false,
            "correction_deg_per_raw_nominal" to 0.75,
            "detector" to "observed_correction_increase_NOT_ECU_knock_counter",
            "transport_revision" to "native_spp_elm_auto_host_gap_and_chunk_timestamps_v2",
            "adapter_tuning" to (adapterTuning && !demo),
            "elm_timing_probe" to (adapterTuning && !demo),
            "adaptive" to "0",
            "response_timeout_ms" to 512,
            "request_gap_ms" to 60,
            "exchange_timing_basis" to "host_receive_batches_not_kline",
            "diagnostic_ids" to Decoder.ids.map { "%02X%02X".format(0x11, it) },
            "ecu_identification_policy" to "ROM software reference; once at connection",
            "supported_ecu_software" to EcuProfiles.all.map { it.software }
        )
    }

    /**
     * Collections become JSONArray and null becomes JSONObject.NULL so the key is kept. A later
     * pair with the same key overwrites an earlier one, including "utc" and "type".
     */
    @Synchronized
    override fun event(type: String, vararg values: Pair<String, Any?>) {
        val row = JSONObject().put("utc", CsvLog.utc()).put("type", type)
        for ((k, v) in values) row.put(k, if (v is Collection<*>) JSONArray(v) else v ?: JSONObject.NULL)
        json.append(row.toString()).append('\n')
        // The flush runs only when more than one second has passed. For example, with the last
        // flush at 5000 ms and now 6200 ms, 1200 > 1000, so both files flush.
        if (monoMs() - flushed > 1_000) { json.flush(); csv.flush(); flushed = monoMs() }
    }

    @Synchronized
    fun sample(s: Sample, d: Display, raised: Boolean) {
        // Temperatures subtract 40 from raw, so raw 130 gives 90 °C. Throttle raw 255 gives 100 %
        // and 128 gives about 50.2 %. The linked map keeps insertion order.
        val values = linkedMapOf<String, Any?>(
            "utc" to CsvLog.utc(),
            "demo" to demo,
            "rpm" to s.rpm,
            "load_raw" to s.load,
            "acquisition_ms" to s.acquisitionMs,
            "cycle_ms" to s.cycleMs,
            "observed_count" to d.count,
            "observed_event" to raised,
            "coolant_C" to s.coolant - 40,
            "iat_C" to s.iat - 40,
            "coolant_raw" to s.coolant,
            "iat_raw" to s.iat,
            "pairs_raw" to s.pairs,
            "throttle_raw" to s.throttle,
            "throttle_pct" to s.throttle * 100 / 255.0,
            "oxygen_raw" to s.oxygen,
            "oxygen_voltage_V" to Decoder.oxygen(s.oxygen),
            "oxygen_state" to if (s.oxygen > 9302) "rico" else "pobre",
            "maf_raw" to s.maf,
            "maf_g_s_est" to s.maf * Decoder.MAF_SCALE,
            "maf_saturated" to (s.maf == 0xFF),
            "advance_raw" to s.advance,
            "advance_deg" to Decoder.advance(s.advance),
            "ecu_voltage_raw" to s.voltage,
            "ecu_voltage_V_est" to s.voltage * Decoder.VOLT_SCALE,
            "ecu_voltage_scale_V_per_raw" to Decoder.VOLT_SCALE,
            "ecu_software" to d.ecuSoftware,
            "ecu_identification_status" to d.ecuIdentificationStatus,
            "ltft_low_address" to d.ecuProfile?.ltftLowAddress?.let(::addressHex),
            "ltft_high_address" to d.ecuProfile?.ltftHighAddress?.let(::addressHex),
            "stft_a_raw" to s.stft, "stft_a_pct" to Decoder.trim(s.stft),
            "ltft_a_raw" to s.ltft, "ltft_a_pct" to Decoder.trim(s.ltft)
        )
        // Injection metrics are added after the fixed fields, and any key they share with those
        // fields replaces the earlier value.
        values += s.injectionMetrics.logValues()
        // Channel names are 1-based, and each raw value is multiplied by 0.75 degrees. For
        // example, raw 4 at index 0 becomes knock_channel_1_deg_est = 3.0.
        s.corrections.forEachIndexed { i, c ->
            values["knock_channel_${i + 1}_raw"] = c
            values["knock_channel_${i + 1}_deg_est"] = c * 0.75
        }
        val first = csvStartedAt ?: s.at.also { csvStartedAt = it }
        csv.write(CsvLog.sampleRow(values, s.at - first))
        // The map's own "utc" replaces the one event sets, so JSON and CSV carry the same
        // timestamp.
        event("csv_sample", *values.map { it.key to it.value }.toTypedArray())
    }

    /**
     * The JSON writer is closed even if closing the CSV writer throws.
     */
    @Synchronized
    override fun close() { try { csv.close() } finally { json.close() } }
}
