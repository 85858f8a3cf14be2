package com.rennodor.mercedesobd

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Registro CSV. */
object CsvLog {
    // knock_channel_1..4_deg_est: una columna por canal; la cabecera es fija y
    // row() deja vacíos los valores ausentes.
    val fields = listOf(
        "Time", "utc", "rpm", "load_raw",
        "throttle_pct", "maf_g_s_est", "injection_ms_est",
        "injector_duty_est_pct", "advance_deg",
    ) + (1..4).map { "knock_channel_${it}_deg_est" } +
        listOf("stft_a_pct", "ltft_a_pct", "coolant_C", "iat_C", "oxygen_voltage_V", "ecu_voltage_V_est")

    private val utcSeconds = DateTimeFormatter
        .ofPattern("uuuu-MM-dd'T'HH:mm:ss", Locale.ROOT)
        .withZone(ZoneOffset.UTC)

    /**
     * Microsecond precision; digits below a microsecond are dropped. For example, nano 5_000 gives
     * ".000005", and nano under 1_000 gives no fraction at all.
     */
    fun utc(instant: Instant = Instant.now()): String {
        val fraction = instant.nano / 1_000
        val fraction6 = if (fraction == 0) "" else ".${fraction.toString().padStart(6, '0')}"
        return utcSeconds.format(instant) + fraction6 + "+00:00"
    }

    /** Construye una fila de muestra; Time lleva los segundos transcurridos. */
    fun sampleRow(values: Map<String, Any?>, elapsedMillis: Long): String =
        row(fields.map { field -> if (field == "Time") String.format(Locale.ROOT, "%.3f", elapsedMillis / 1_000.0) else values[field] })

    /**
     * Every row ends with CRLF.
     */
    fun row(values: Iterable<Any?>): String {
        val cells = values.toList()
        return cells.joinToString(",") { it.csv(cells.size == 1) } + "\r\n"
    }

    // Una única celda vacía se entrecomilla para que la fila no quede en blanco.
    private fun Any?.csv(single: Boolean): String {
        val text = when (this) {
            null -> ""
            // Booleans are written as "True" and "False".
            true -> "True"
            false -> "False"
            else -> toString()
        }
        // Cells containing a comma, quote, CR or LF are quoted, with inner quotes doubled: a"b
        // becomes "a""b".
        if (text.none { it == ',' || it == '"' || it == '\r' || it == '\n' } &&
            (!single || text.isNotEmpty())
        ) return text
        return '"' + text.replace("\"", "\"\"") + '"'
    }
}
