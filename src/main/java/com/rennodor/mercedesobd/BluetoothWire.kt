package com.rennodor.mercedesobd

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream

/**
 * ELM327/STN link over an RFCOMM socket: each command ends with a carriage return, and the reply
 * runs up to the adapter's `>` prompt.
 */
class BluetoothWire(private val socket: BluetoothSocket, private val log: Events) : Wire {
    private val input = socket.inputStream
    private val output = socket.outputStream

    override fun exchange(command: String, timeoutMs: Long, timing: ExchangeTiming): String {
        val sent = monoMs()
        output.write("$command\r".toByteArray(Charsets.ISO_8859_1))
        output.flush()
        val reply = ByteArrayOutputStream()
        // Host receive times (ms after the write) of each chunk, not K-line timing.
        val batches = mutableListOf<Long>()
        val buffer = ByteArray(256)
        var prompt = false
        while (!prompt) {
            val available = input.available()
            if (available > 0) {
                val count = input.read(buffer, 0, minOf(available, buffer.size))
                reply.write(buffer, 0, count)
                batches += monoMs() - sent
                prompt = (0 until count).any { buffer[it] == '>'.code.toByte() }
            } else if (monoMs() - sent > timeoutMs) {
                log.event("exchange_timeout", "command" to command, "partial" to reply.toString("ISO-8859-1"), "receive_batches_ms" to batches)
                throw LinkTimeout(tr("Sin respuesta a $command", "No reply to $command"))
            } else {
                // Interrupted by Session.stop(); a closed socket ends the wait through available().
                Thread.sleep(2)
            }
        }
        val text = reply.toString("ISO-8859-1").substringBefore('>')
        log.event(
            "exchange",
            "command" to command,
            "reply" to text,
            "host_gap_wait_ms" to timing.hostGapWaitMs,
            "total_ms" to monoMs() - timing.totalStart,
            "receive_batches_ms" to batches,
        )
        return text
    }

    override fun close() = socket.close()
}
