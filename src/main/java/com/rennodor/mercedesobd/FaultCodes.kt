/*
 * Parses a fault-memory reply into FaultCode records and throws DiagnosticException on anything
 * that is not a well-formed sequence. The reply is split into hex frames. Each frame must start
 * with 0xE1 and be either a 58-byte record or a 4-byte end marker whose count must equal the
 * records collected. A three-byte 0x7F 0xA1 frame becomes a NegativeResponse carrying its last
 * byte.
 */
package com.rennodor.mercedesobd

object FaultCodes {
    @Throws(DiagnosticException::class)
    fun decode(reply: String): List<FaultCode> {
        // Prompt characters and CRs are turned into spaces and newlines so CR-only replies still
        // split into frames, and all whitespace inside a frame is dropped, e.g. "e1 41 23" becomes
        // "E14123".
        val frames = reply.replace('>', ' ').replace('\r', '\n').lines()
            .map { it.replace(Regex("\\s+"), "").uppercase() }
            .filter { it.isNotEmpty() }
        val codes = mutableListOf<FaultCode>()
        var complete = false

        for (frame in frames) {
            if (!frame.matches(Regex("(?:[0-9A-F]{2})+"))) {
                throw DiagnosticException(tr(
                    "Respuesta de averías inválida: $frame",
                    "Invalid fault response: $frame"
                ))
            }
            val bytes = frame.unhex()
            // Negative response to the fault read service
            if (bytes.size == 3 && bytes[0].u() == 0x7F && bytes[1].u() == 0xA1) {
                throw NegativeResponse(0xA1, bytes[2].u())
            }
            // Rejects any frame that comes after the end marker and any frame not led by 0xE1.
            if (complete || bytes[0].u() != 0xE1) {
                throw DiagnosticException(tr("Secuencia de averías inválida", "Invalid fault sequence"))
            }
            // End marker carries the number of records sent
            if (bytes.size == 4 && bytes[1].u() == 0xFF && bytes[2].u() == 0xFF) {
                if (bytes[3].u() != codes.size) {
                    throw DiagnosticException(tr("Lectura de averías incompleta", "Incomplete fault read"))
                }
                complete = true
                continue
            }
            // The record count is capped at 0xFF because the end marker reports it in a single
            // byte.
            if (bytes.size != 58 || codes.size >= 0xFF) {
                throw DiagnosticException(tr("Registro de avería incompleto", "Incomplete fault record"))
            }
            // Top two bits pick the system letter, the rest form the hex digits of the code
            val group = bytes[1].u()
            // Example: group 0x41 and byte 0x23 give letter index 0x41 shr 6 = 1 ('C'), then
            // digits 0, 1 and 23, so the code is "C0123".
            codes += FaultCode(
                code = "%c%01X%01X%02X".format("PCBU"[group shr 6], (group shr 4) and 0x03, group and 0x0F, bytes[2].u()),
                status = bytes[3].u(),
                raw = frame
            )
        }
        // An empty reply also ends here, because no end marker was seen.
        if (!complete) {
            throw DiagnosticException(tr(
                "Falta el final de la lista de averías",
                "Missing end of fault list"
            ))
        }
        return codes
    }
}
