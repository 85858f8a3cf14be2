/*
 * Checks the pure decoding and formatting rules against hand-built adapter replies: hex frames in,
 * decoded values or thrown exceptions out. Decoder tests cover picking one positive frame and
 * splitting a dynamic-group reply into little-endian pairs. FaultCodes tests cover fault records
 * and their counted end marker. Injection tests cover dead-time interpolation and running-path
 * status. CsvLog tests cover quoting and UTC time stamps.
 */
package com.rennodor.mercedesobd

import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The decoding, fault record, injection and CSV rules the jobs rest on. */
class RulesTest {
    @Test
    fun decoderPicksTheSinglePositiveFrame() {
        // Spaces, carriage returns and the prompt are ignored; the one frame starting 621104 with
        // 5 bytes is returned whole.
        assertArrayEquals(byteArrayOf(0x62, 0x11, 0x04, 0x00, 0x0C), Decoder.positive("62 11 04 00 0C\r\r>", 0x22, "621104", 5))
        assertEquals("Multiple responses", assertThrows(DiagnosticException::class.java) {
            // Two frames both match prefix and length, so neither is picked.
            Decoder.positive("621104000C\r621104000D\r", 0x22, "621104", 5)
        }.message)
        // A lone match of the wrong length is invalid, not a negative response.
        val short = assertThrows(DiagnosticException::class.java) { Decoder.positive("6211040C\r7F2231", 0x22, "621104", 5) }
        // Here a 7F 22 31 frame comes along, so the negative reply is what surfaces.
        assertEquals(NegativeResponse::class.java, short.javaClass)
        val invalid = assertThrows(DiagnosticException::class.java) { Decoder.positive("6211040C\r", 0x22, "621104", 5) }
        assertEquals(DiagnosticException::class.java, invalid.javaClass)
        // A 7F frame for the requested service 0x23 carries its code, here 0x12.
        val negative = assertThrows(NegativeResponse::class.java) { Decoder.positive("7F 23 12\r>", 0x23, "6300", 6) }
        assertEquals(0x12, negative.code)
    }

    @Test
    fun pairsFollowTheGroupLayout() {
        val sample = Decoder.grouped("6A01 2C0E8813010203040080408099824B3C5A0064007F249600\r>")
        // Pairs are low byte first: 2C 0E gives 0x0E2C.
        assertEquals(0x0E2C, sample.rpm)
        assertEquals(0x1388, sample.injection)
        assertArrayEquals(intArrayOf(1, 2, 3, 4), sample.corrections)
        assertEquals(0x8000, sample.stft)
        assertEquals(0x8040, sample.ltft)
        assertEquals(listOf(0x99, 0x82, 0x4B, 0x3C, 0x5A, 0x64), listOf(sample.coolant, sample.iat, sample.maf, sample.load, sample.advance, sample.throttle))
        assertEquals(0x247F, sample.oxygen)
        assertEquals(0x96, sample.voltage)
        // The sample carries 24 data bytes after 6A01; 22 bytes are rejected.
        assertThrows(DiagnosticException::class.java) { Decoder.pairs(ByteArray(22)) }
    }

    /**
     * One record: E1, group, code and status, then 54 zero bytes.
     */
    private fun record(group: Int, code: Int, status: Int) =
        "E1%02X%02X%02X".format(group, code, status) + "00".repeat(54)

    @Test
    fun faultRecordsNeedTheirEndMarker() {
        // Group 0x43 yields C0301 and 0x03 yields P0300; the marker's last byte, 02, matches the
        // record count.
        val codes = FaultCodes.decode("${record(0x43, 0x01, 0x0A)}\r${record(0x03, 0x00, 0x60)}\rE1FFFF02\r\r>")
        assertEquals(listOf("C0301", "P0300"), codes.map { it.code })
        assertEquals(0x0A, codes[0].status)
        assertEquals(emptyList<FaultCode>(), FaultCodes.decode("E1 FF FF 00\r>"))
        // Cases: count mismatch, missing marker, record after the marker, truncated record, empty
        // reply, unparsable text.
        for (bad in listOf("${record(0x43, 1, 0)}\rE1FFFF02", "${record(0x43, 1, 0)}", "E1FFFF00\r${record(0x43, 1, 0)}", "E14301", "", "E1FFFF00\rZZ"))
            assertThrows(bad, DiagnosticException::class.java) { FaultCodes.decode(bad) }
        // 7F A1 11 surfaces as a negative response with code 0x11.
        assertEquals(0x11, assertThrows(NegativeResponse::class.java) { FaultCodes.decode("7FA111") }.code)
    }

    @Test
    fun injectionInterpolatesDeadTimeAndNamesItsPath() {
        assertEquals(795, Injection.deadtimeTicks(88))
        // Rising nodes: none in the default curve, so a custom one interpolates upwards.
        assertEquals((10 + 5) * 15, Injection.deadtimeTicks(0x08, InjectorCalibration(nodes = listOf(10, 20) + List(15) { 20 })))
        // 256 is outside the byte range.
        assertThrows(IllegalArgumentException::class.java) { Injection.deadtimeTicks(256) }
        fun status(raw: Int, rpm: Int, volt: Int?) = Injection.metrics(raw, rpm, volt).status
        assertEquals("engine_stopped_request_may_be_retained", status(3000, 0, 150))
        assertEquals("F746_saturated_cannot_reverse", status(65535, 3000, 150))
        assertEquals("missing_F734", status(3000, 3000, null))
        assertEquals("low_rpm_start_path_not_excluded", status(3000, 500, 150))
        // 501 raw is the 315-tick dead time plus 186, which counts as below the running minimum.
        assertEquals("below_running_minimum_path_not_applicable", status(315 + 186, 3000, 150))
        val running = Injection.metrics(3000, 3000, 150)
        assertEquals("running_path_assumed", running.status)
        // At voltage 150 the dead time is 315 ticks.
        assertEquals(3000 - 315, running.beforeDeadtimeRaw)
        assertEquals(20.0, running.duty, 1e-9)
        // With rpm 0 there is no cycle.
        assertNull(Injection.metrics(3000, 0, 150).cycleMs)
    }

    @Test
    fun csvQuotesCellsAndStampsTime() {
        // Booleans print as True/False, null as empty; cells with commas or quotes are quoted,
        // with inner quotes doubled.
        assertEquals("a,\"b,c\",\"q\"\"t\",True,,False\r\n", CsvLog.row(listOf("a", "b,c", "q\"t", true, null, false)))
        assertEquals("\"\"\r\n", CsvLog.row(listOf(null)))
        // Nanoseconds truncate to microseconds: 5,999 ns gives .000005, and 999 ns drops the
        // fraction.
        assertEquals("1970-01-01T00:00:01.000005+00:00", CsvLog.utc(Instant.ofEpochSecond(1, 5_999)))
        assertEquals("1970-01-01T00:00:01+00:00", CsvLog.utc(Instant.ofEpochSecond(1, 999)))
        // The map's Time entry is overridden: 1,500 ms becomes 1.500.
        val row = CsvLog.sampleRow(mapOf("rpm" to 800, "Time" to "ignored"), 1_500).split(",")
        assertEquals(listOf("1.500", "", "800"), row.take(3))
        assertEquals(CsvLog.fields.size, row.size)
    }
}
