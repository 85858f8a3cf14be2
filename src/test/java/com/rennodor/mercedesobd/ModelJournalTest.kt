/*
 * Checks how Model turns accepted samples into spikes, alerts and bounded histories, and how
 * Journal writes the session event first, then each sample to both the JSON-lines file and the CSV
 * file. Samples are built with explicit times, so cycle lengths and alert deadlines can be checked
 * exactly.
 */
package com.rennodor.mercedesobd

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelJournalTest {
    /**
     * The trailing values become the Sample's IntArray; the 3000 and 100 stay fixed.
     */
    private fun sample(at: Long, rpm: Int = 2000, vararg corrections: Int) =
        Sample(rpm, 3000, 100, corrections, at = at)

    @Test
    fun modelRaisesASpikeOnlyBetweenCloseRunningSamples() {
        val model = Model()
        // The first sample has no predecessor, so it has no cycle time.
        assertNull(model.accept(sample(1_000, 2000, 0, 0)).first.cycleMs)
        val (second, spike) = model.accept(sample(1_100, 2000, 0, 3, 0, 0))
        assertEquals(100L, second.cycleMs)
        assertTrue(spike)
        assertEquals(listOf(2), model.snapshot().lastAlertChannels)
        // A rise in the second value, from 0 to 3, is reported as channel 2, and the alert lasts
        // until 1,100 + 3,000 = 4,100 ms.
        assertEquals(4_100L, model.snapshot().alertUntil)
        // Too far apart, below 400 rpm, or across a failure: no spike.
        assertFalse(model.accept(sample(3_200, 2000, 0, 6)).second)
        assertFalse(model.accept(sample(3_300, 300, 0, 9)).second)
        model.reject("lost")
        assertFalse(model.accept(sample(3_400, 2000, 0, 12)).second)
        assertEquals(1, model.snapshot().count)
        repeat(100) { model.accept(sample(4_000L + it, 1000 + it)) }
        val display = model.snapshot()
        assertEquals(90, display.rpm.size)
        // The rpm history keeps the last 90 values, ending at 1000 + 99.
        assertEquals(1099.0, display.rpm.last(), 0.0)
        assertEquals(104, display.knock.size)
        // The snapshot's argument caps the knock history it returns.
        assertEquals(2, model.snapshot(2).knock.size)
    }

    @Test
    fun journalWritesTheSessionEventThenSamplesToBothFiles() {
        val root = Files.createTempDirectory("journal").toFile()
        val model = Model()
        val journal = Journal(File(root, "logs"), demo = true)
        val accepted = model.accept(Sample(2000, 3000, 100, intArrayOf(4, 0, 0, 0), coolant = 130, at = 50))
        journal.sample(accepted.first, model.snapshot(0), accepted.second)
        journal.close()
        val events = journal.jsonFile.readLines().map(::JSONObject)
        assertEquals(listOf("session", "csv_sample"), events.map { it.getString("type") })
        assertTrue(events[0].getBoolean("demo"))
        // The raw coolant value of 130 is logged as 90 °C.
        assertEquals(90, events[1].getInt("coolant_C"))
        assertEquals(3.0, events[1].getDouble("knock_channel_1_deg_est"), 0.0)
        assertEquals(JSONObject.NULL, events[1].get("ecu_software"))
        val csv = journal.csvFile.readText().split("\r\n")
        // The header is the row of field names with its line ending trimmed, and lines are
        // separated by CRLF.
        assertEquals(CsvLog.row(CsvLog.fields).trimEnd(), csv[0])
        // Time in the first row starts at zero for the session.
        assertTrue(csv[1].startsWith("0.000,"))
        // Both files share one base name, which pairs them.
        assertEquals(journal.jsonFile.nameWithoutExtension, journal.csvFile.nameWithoutExtension)
    }
}
