/*
 * Exercises Session end to end against AdapterStandIn, a simulated adapter installed into the test
 * application, and exercises Elm directly against Script, which answers each command from a
 * lambda. Session tests poll Model snapshots until a condition holds or 30 s pass. await turns the
 * callback-style faults and corrections requests into a Result. Script doubles as Wire and Events,
 * recording every command sent and every event type, so Elm tests can assert exact command
 * sequences.
 */
package com.rennodor.mercedesobd

import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdapterStandIn

@RunWith(RobolectricTestRunner::class)
class AdapterSessionTest {
    /**
     * Each test instance gets a fresh folder, so the single csv and jsonl files found later belong
     * to this run.
     */
    private val root = Files.createTempDirectory("logs").toFile()
    private val model = Model()
    /**
     * The empty lambda ignores the alert callback.
     */
    private val session = Session(root, model) {}
    private var standIn: AdapterStandIn? = null

    @After
    fun end() {
        session.stop()
        standIn?.close()
    }

    private fun connect(adapter: AdapterStandIn): AdapterStandIn {
        standIn = adapter.install(RuntimeEnvironment.getApplication())
        assertTrue(session.start(false, adapter.address))
        return adapter
    }

    /**
     * Polls every 20 ms for up to 30 s; a failure message carries the model snapshot to show where
     * it stalled.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "$what: ${model.snapshot()}" }
            Thread.sleep(20)
        }
    }

    /**
     * request receives the callback and returns whether it was accepted; the test asserts
     * acceptance, then waits for the callback to store a Result.
     */
    private fun <T> await(request: ((Result<T>) -> Unit) -> Boolean): Result<T> {
        var result: Result<T>? = null
        assertTrue(request { result = it })
        waitFor("answer") { result != null }
        return result!!
    }

    @Test
    fun adapterSessionReadsTheEcuIntoDashboardAndJournal() {
        connect(AdapterStandIn(stn = true))
        waitFor("samples") { model.snapshot().mode == "AGRUPADO" && model.snapshot().sample?.voltage == 150 }
        val display = model.snapshot()
        assertEquals("identified_rom", display.ecuIdentificationStatus)
        assertEquals("114.236643.43", display.ecuProfile?.software)
        assertEquals(70, display.sample!!.iat)
        assertTrue(display.sample!!.rpm in 800..3200)
        assertTrue(display.profile.startsWith("STN"))
        assertEquals(listOf("P0300", "C0171"), await { session.faults(false, it) }.getOrThrow().map { it.code })
        val corrections = await<FuelCorrections> { session.corrections({ true }, it) }.getOrThrow()
        assertEquals(listOf(33768, 35168, -45), listOf(corrections.low, corrections.high, corrections.additiveSigned))
        session.stop()
        // stop returns before the session ends, so the test waits for running to turn false.
        waitFor("stop") { !session.running }
        assertEquals("PARADO", model.snapshot().mode)
        val journal = root.listFiles()!!.single { it.extension == "jsonl" }
        val types = journal.readLines().map { JSONObject(it).getString("type") }
        for (type in listOf("session", "adapter_connection", "ecu_identification", "transport_benchmark", "csv_sample", "fuel_corrections"))
            assertTrue(type, type in types)
        val csv = root.listFiles()!!.single { it.extension == "csv" }.readLines()
        // One header line plus one row per csv_sample event in the journal.
        assertEquals(types.count { it == "csv_sample" } + 1, csv.size)
    }

    @Test
    fun clearWaitsForTheEngineToStop() {
        val adapter = connect(AdapterStandIn())
        waitFor("samples") { model.snapshot().mode == "AGRUPADO" }
        assertTrue(await<List<FaultCode>> { session.faults(true, it) }.exceptionOrNull() is DiagnosticException)
        assertEquals(2, adapter.faults.size)
        adapter.running = false
        // Once the engine is stopped, the clear succeeds and a later read finds no codes.
        assertEquals(emptyList<FaultCode>(), await { session.faults(true, it) }.getOrThrow())
        assertEquals(emptyList<FaultCode>(), await { session.faults(false, it) }.getOrThrow())
    }

    @Test
    fun sessionFallsBackToIndividualReadsWhenGroupsAreRejected() {
        // With group reads refused, the session must reach INDIVIDUAL mode and still produce
        // samples.
        connect(AdapterStandIn(groups = false))
        waitFor("samples") { model.snapshot().mode == "INDIVIDUAL" && model.snapshot().sample != null }
        assertEquals(150, model.snapshot().sample!!.voltage)
    }

    /** A scripted adapter: each command gets the answer the script computes. */
    private class Script(val answer: (String) -> String) : Wire, Events {
        val sent = mutableListOf<String>()
        val events = mutableListOf<String>()
        /**
         * Records the command, then answers it; the timeout and timing are ignored.
         */
        override fun exchange(command: String, timeoutMs: Long, timing: ExchangeTiming) = answer(command.also { sent += it })
        override fun event(type: String, vararg values: Pair<String, Any?>) { events += type }
        override fun close() {}
    }

    /**
     * The no-op pause keeps these tests from waiting between commands.
     */
    private fun elm(script: Script) = Elm(script, script, pause = {})

    @Test
    fun queryDropsARejectedSuffixAndRetriesNoDataOnce() {
        // The suffixed form gets "?", so Elm retries without the suffix and leaves fast mode.
        val script = Script { if (it.endsWith(" 1")) "?" else "62 11 04 00 00" }
        val elm = elm(script)
        assertEquals("62 11 04 00 00", elm.query("221104"))
        assertFalse(elm.fast)
        assertEquals(listOf("221104 1", "221104"), script.sent)
        val noData = Script { "NO DATA" }
        assertEquals("NO DATA", elm(noData).query("2A0101"))
        // NO DATA is sent twice with the suffix, then returned as is, with one recovery event
        // logged.
        assertEquals(listOf("2A0101 1", "2A0101 1"), noData.sent)
        assertEquals(listOf("recovery"), noData.events)
    }

    @Test
    fun identificationStopsOnUnknownSoftwareAndOnRejectedReads() {
        val software = "114.999999.99\u0000".toByteArray()
        val unknown = Script { command ->
            val offset = command.substring(4, 8).toInt(16) - 0xE2AC
            // Offsets 0 to 12 from the base return two bytes of the string; any other address
            // returns FFFF.
            if (offset in 0..12) "63" + command.substring(2, 8) + "%02X%02X".format(software[offset], software[offset + 1]) else "63" + command.substring(2, 8) + "FFFF"
        }
        val elm = elm(unknown)
        assertNull(elm.identifyEcu {})
        assertEquals("unknown_software", elm.ecuIdentificationStatus)
        assertEquals("114.999999.99", elm.ecuSoftware)
        // Thirteen characters plus the NUL make fourteen bytes, and at two bytes per reply that is
        // seven requests.
        assertEquals(7, unknown.sent.size)
        val protected = Script { "7F 23 33" }
        assertNull(elm(protected).identifyEcu {})
        // A 7F 23 33 reply stops identification after one request, while 7F 23 31 moves on to each
        // distinct profile address.
        assertEquals(1, protected.sent.size)
        val outOfRange = Script { "7F 23 31" }
        assertNull(elm(outOfRange).identifyEcu {})
        assertEquals(EcuProfiles.all.map { it.softwareAddress }.distinct().size, outOfRange.sent.size)
    }

    @Test
    fun clearIsSentOnlyWithTheEngineStopped() {
        var rpm = "0320"
        // Any command other than 14 gets an RPM reply, so the test controls the engine state by
        // setting rpm.
        val script = Script { if (it == "14") "54" else "621104$rpm" }
        assertThrows(DiagnosticException::class.java) { elm(script).clearFaults() }
        assertFalse("14" in script.sent)
        rpm = "0000"
        elm(script).clearFaults()
        assertEquals("14", script.sent.last())
    }
}
