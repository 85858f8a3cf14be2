/*
 * Stand-in for a device these machines lack: an ELM327 (or STN) Bluetooth OBD adapter on the K-line
 * of a Mercedes ME2.1 engine ECU. It is reached only through Robolectric's Bluetooth shadows: the
 * adapter is made enabled with one bonded device, and the shared RFCOMM socket is served on a
 * thread of its own. Its answers are computed from a small simulated engine, not recorded.
 */
package stubs

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf

class AdapterStandIn(
    /** An STN adapter answers the ST commands; a plain ELM answers them with `?`. */
    val stn: Boolean = false,
    /** An ECU without dynamic groups rejects the 2C definitions. */
    val groups: Boolean = true,
    /** Engine running, or stopped with the ignition on. */
    @Volatile var running: Boolean = true,
    /** Stored fault codes as (group byte, code byte, status byte), e.g. 0x03 0x00 = P0300. */
    faults: List<Triple<Int, Int, Int>> = listOf(Triple(0x03, 0x00, 0x60), Triple(0x41, 0x71, 0x24)),
    /** The software reference in ROM, at its address, and the words at the LTFT and additive addresses. */
    val software: String = "114.236643.43",
    softwareAddress: Int = 0xD4DC,
    corrections: Map<Int, Int> = mapOf(0x920C to 33768, 0x9214 to 35168, 0x9220 to 0xFFD3),
) : AutoCloseable {
    val name = "OBDII"
    val address = "00:1D:A5:68:98:8A"
    val faults: MutableList<Triple<Int, Int, Int>> = faults.toMutableList()
    private val memory = HashMap<Int, Int>(corrections)
    private val slots = sortedMapOf<Int, Int>()
    private val started = System.nanoTime()
    private var echo = true
    @Volatile private var open = true
    private val thread = Thread(::serve, "adapter stand-in").apply { isDaemon = true }
    private lateinit var socket: BluetoothSocket

    init {
        val text = (software + "\u0000").toByteArray(Charsets.US_ASCII)
        for (index in text.indices step 2)
            memory[softwareAddress + index] = text[index].toInt() or ((text.getOrElse(index + 1) { 0 }.toInt()) shl 8)
    }

    /** Pairs the adapter with the phone and starts answering on its socket. */
    fun install(application: Application): AdapterStandIn {
        shadowOf(application).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        thread.start()
        return this
    }

    override fun close() {
        open = false
        thread.join(2_000)
    }

    private fun serve() {
        val input = shadowOf(socket).outputStreamSink
        val output = shadowOf(socket).inputStreamFeeder
        val line = StringBuilder()
        while (open) {
            try {
                // Polled, so a session that ended (its writing thread gone) leaves the pipe usable.
                if (input.available() == 0) { Thread.sleep(1); continue }
                val char = input.read().toChar()
                if (char != '\r') { line.append(char); continue }
                val command = line.toString()
                line.clear()
                val reply = (if (echo) "$command\r" else "") + answer(command.replace(" ", "").uppercase())
                output.write("$reply\r\r>".toByteArray(Charsets.ISO_8859_1))
                output.flush()
            } catch (_: IOException) {
                Thread.sleep(1)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun answer(command: String): String = when {
        command == "ATE0" -> "OK".also { echo = false }
        command == "ATE1" -> "OK".also { echo = true }
        command == "ATI" -> if (stn) "ELM327 v1.4b" else "ELM327 v1.5"
        command == "ATSI" -> "BUS INIT: ...OK"
        command == "ATKW" -> "1:D6 2:8F"
        command == "ATDP" -> "ISO 14230-4 (KWP 5BAUD)"
        command.startsWith("AT") -> "OK"
        command == "STI" -> if (stn) "STN1155 v4.2.0" else "?"
        command == "STDI" -> if (stn) "OBDLink MX r2" else "?"
        command.startsWith("ST") -> if (stn && (command == "STPTRQ60" || command.startsWith("STIP4"))) "OK" else "?"
        // A K-line request and its reply take some 20 ms on the bus.
        else -> request(command).also { Thread.sleep(20) }
    }

    /** A KWP2000 request, with the optional trailing response count. */
    private fun request(command: String): String {
        val hex = if (command.length % 2 == 1 && command.endsWith("1")) command.dropLast(1) else command
        val service = hex.take(2)
        val frame by lazy(::engine)
        // The two data bytes of one identifier, as hex; null for an identifier it doesn't know.
        fun pair(id: Int) = IDS.indexOf(id).takeIf { it >= 0 }?.let { frame.substring(it * 4, it * 4 + 4) }
        return when {
            hex.length == 6 && hex.startsWith("2211") ->
                pair(hex.substring(4).toInt(16))?.let { "62" + hex.substring(2) + it } ?: "7F2231"
            groups && hex.length == 12 && hex.startsWith("2C01D2") && hex.substring(8, 10) == "11" -> {
                slots[hex.substring(6, 8).toInt(16)] = hex.substring(10).toInt(16)
                "6C01D2"
            }
            hex == "2A0101" -> if (slots.isEmpty()) "7F2A31" else "6A01" + slots.values.joinToString("") { pair(it) ?: "0000" }
            hex.length == 8 && hex.startsWith("2300") -> {
                val word = memory[hex.substring(4).toInt(16)] ?: 0xFFFF
                "63" + hex.substring(2) + "%02X%02X".format(word and 0xFF, word shr 8)
            }
            hex == "A1" -> (faults.map { (group, code, status) -> "E1%02X%02X%02X".format(group, code, status) + "00".repeat(54) } +
                "E1FFFF%02X".format(faults.size)).joinToString("\r")
            hex == "14" -> "54".also { faults.clear() }
            else -> "7F${service}11"
        }
    }

    /** The 24 bytes of the twelve identifiers, in IDS order, for the engine as it is now. */
    private fun engine(): String {
        val t = (System.nanoTime() - started) / 1e9
        val on = if (running) 1 else 0
        val rpm = on * (800 + 2400 * (0.5 + 0.5 * sin(t / 2))).toInt()
        val load = on * (40 + 120 * (0.5 + 0.5 * sin(t / 2 - 0.3))).toInt()
        val knock = if (on == 1 && t % 6 > 4) 2 + (t % 6 - 4).toInt() else 0
        val coolant = 40 + minOf(92.0, 60 + t * 4).toInt()
        val voltage = if (running) 150 else 132
        val injection = on * (900 + load * 25)
        val oxygen = (9302 + on * (6000 * sin(t * 3))).toInt()
        val bytes = listOf(
            rpm and 0xFF, rpm shr 8,
            injection and 0xFF, injection shr 8,
            knock, 0, 0, 0,
            0x00, 0x80 + (10 * sin(t)).toInt(),
            0x00, 0x84,
            coolant, 40 + 30,
            on * minOf(255, load * rpm / 4000), load,
            ((12 + 8 * on + 66) / 0.75).toInt(), 0,
            on * (30 + (50 * (0.5 + 0.5 * sin(t / 2)))).toInt(), 0,
            oxygen and 0xFF, oxygen shr 8,
            voltage, 0,
        )
        return bytes.joinToString("") { "%02X".format(it) }
    }

    companion object {
        private val IDS = listOf(0x04, 0x0D, 0x2B, 0x2D, 0x1B, 0x23, 0x01, 0x07, 0x0B, 0x0A, 0x1F, 0x10)
    }
}
