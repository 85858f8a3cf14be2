/*
 * Turns the text replies of a diagnostic link into checked byte arrays and then into readings.
 * positive cleans a reply into hex frames and keeps exactly one frame with the expected prefix and
 * length. Otherwise it throws NegativeResponse for a "7F" frame, or DiagnosticException. grouped
 * strips the two prefix bytes and hands the remaining 24 to pairs, which builds a Sample. trim,
 * oxygen and advance scale raw values, and definition formats the request that assigns an id to a
 * slot.
 */
package com.rennodor.mercedesobd

import java.util.Locale

object Decoder {
    const val TICK_US = 1_000_000.0 / 375_000.0
    const val VOLT_SCALE = 96.0 / 1024.0
    const val MAF_SCALE = 1.1108
    val ids = intArrayOf(0x04, 0x0D, 0x2B, 0x2D, 0x1B, 0x23, 0x01, 0x07, 0x0B, 0x0A, 0x1F, 0x10)

    /**
     * Joins b[i] as the low bits with b[i + 1] shifted left 8, so bytes 0x34, 0x12 give 0x1234.
     */
    fun word(b: ByteArray, i: Int) = (b[i].u() or (b[i + 1].u() shl 8))

    // Returns the single positive frame starting with prefix; negative responses and malformed replies throw.
    fun positive(reply: String, service: Int, prefix: String, length: Int): ByteArray {
        // A '>' or CR becomes a separator, spaces are removed, and only non-empty, even-length hex
        // lines are kept, so prompts and echoed text drop out.
        val frames = reply.replace('>', ' ').replace('\r', '\n').lines()
            .map { it.replace(Regex("\\s+"), "").uppercase(Locale.ROOT) }
            .filter { it.isNotEmpty() && it.length % 2 == 0 && Regex("[0-9A-F]+").matches(it) }
        val candidates = frames.filter { it.startsWith(prefix) }
        if (candidates.size == 1 && candidates[0].length == length * 2) return candidates[0].unhex()
        if (candidates.size > 1) throw DiagnosticException(tr("Respuestas múltiples", "Multiple responses"))
        // A frame such as "7F2A31" becomes NegativeResponse(0x2A, 0x31). A lone candidate with the
        // wrong length also ends up here.
        frames.firstOrNull { it.length == 6 && it.startsWith("7F%02X".format(service)) }
            ?.let { throw NegativeResponse(service, it.substring(4).toInt(16)) }
        throw DiagnosticException(
            tr(
                "Respuesta inválida o incompleta: ${reply.take(160)}",
                "Invalid or incomplete response: ${reply.take(160)}"
            )
        )
    }

    fun pairs(b: ByteArray): Sample {
        if (b.size != 24) throw DiagnosticException(tr("Se esperaban doce pares", "Expected twelve pairs"))
        return Sample(
            word(b, 0), word(b, 2), b[15].u(), intArrayOf(b[4].u(), b[5].u(), b[6].u(), b[7].u()), word(b, 8),
            word(b, 10), b[12].u(), b[13].u(), b[14].u(),
            b[16].u(), b[18].u(), word(b, 20), b[22].u(), b.hex()
        )
    }

    /**
     * The reply must be one 26-byte "6A01" frame, so 52 hex chars. Dropping bytes 0 and 1 leaves
     * the 24 that pairs requires.
     */
    fun grouped(reply: String) = pairs(positive(reply, 0x2A, "6A01", 26).copyOfRange(2, 26))
    /**
     * Raw 32768 gives (16384 + 16384) / 32768 - 1 = 0, and raw 0 gives -50.
     */
    fun trim(raw: Int) = (((raw shr 1) + 16384.0) / 32768 - 1) * 100
    /**
     * Values up to 3512 give 0, and the clamp caps the result at 0x3FBE shr 6 = 254, so 1.27. Raw
     * 16312 gives 12800 shr 6 = 200, so 1.0.
     */
    fun oxygen(raw: Int) = (raw - 3512).coerceIn(0, 0x3FBE).shr(6) / 200.0
    /**
     * Raw 88 gives 0, and each step adds 0.75.
     */
    fun advance(raw: Int) = raw * 0.75 - 66.0
    fun definition(slot: Int, id: Int): String {
        // Anything outside these ranges throws IllegalArgumentException. Slot 3 with id 0x0D gives
        // "2C01D203110D".
        require(slot in 1..12 && id in 1..255)
        return "2C01D2%02X11%02X".format(slot, id)
    }
}
