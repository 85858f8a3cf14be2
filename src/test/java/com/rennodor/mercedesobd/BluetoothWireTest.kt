/*
 * Runs BluetoothWire over a Robolectric shadow socket: the input feeder supplies the adapter's
 * bytes, the output sink captures what was written, and each logged event is kept as its type with
 * its values as a map.
 */
package com.rennodor.mercedesobd

import android.bluetooth.BluetoothSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothWireTest {
    private val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val wire = BluetoothWire(socket, object : Events {
        override fun event(type: String, vararg values: Pair<String, Any?>) { events += type to values.toMap() }
    })

    @Test
    fun exchangeReadsUpToThePromptAndLogsTheTiming() {
        // The prompt ends the read, and the returned reply excludes it.
        shadowOf(socket).inputStreamFeeder.write("OK\r\r>".toByteArray())
        // The 7 ms host gap is logged as given.
        assertEquals("OK\r\r", wire.exchange("ATE0", 1_000, ExchangeTiming(monoMs(), 7)))
        val sent = ByteArray(5)
        shadowOf(socket).outputStreamSink.read(sent)
        assertEquals("ATE0\r", String(sent))
        assertEquals("exchange", events.single().first)
        assertEquals(7L, events.single().second["host_gap_wait_ms"])
        // All of the bytes were queued before the call, so a single read produces one batch.
        assertEquals(1, (events.single().second["receive_batches_ms"] as List<*>).size)
    }

    @Test
    fun exchangeWithoutPromptTimesOut() {
        shadowOf(socket).inputStreamFeeder.write("SEARCHING...".toByteArray())
        // Without a prompt, the 50 ms limit passes and LinkTimeout is thrown.
        assertThrows(LinkTimeout::class.java) { wire.exchange("0100", 50) }
        // The bytes received so far are logged under partial.
        assertEquals("SEARCHING...", events.single().second["partial"])
    }
}
