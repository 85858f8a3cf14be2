/*
 * Runs one acquisition session on a background worker thread, either generating synthetic samples
 * or reading from an adapter over a Bluetooth RFCOMM socket, and feeds each sample to the model,
 * the journal and the alert callback. Other threads call start and stop, and submit fault-code and
 * fuel-correction requests through one-slot queues that the worker polls once per loop turn, so
 * adapter traffic only happens on the worker. Volatile flags carry the stop signal and diagnostic
 * readiness between threads. At shutdown, readiness is cleared under the object lock, requests
 * still queued are failed, and the wire, socket and journal are closed.
 */
package com.rennodor.mercedesobd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.round

/**
 * Acquisition lifecycle and diagnostic serialization.
 */
class Session(
    private val root: File,
    val model: Model,
    private val alert: () -> Unit,
) {
    @Volatile private var thread: Thread? = null
    @Volatile private var stopped = false
    /**
     * Published so stop() on another thread can close it, which unblocks a pending connect or read
     * on the worker.
     */
    @Volatile private var socket: BluetoothSocket? = null
    /**
     * Set only once the worker can serve requests: at once in demo mode, after setup and optional
     * optimization otherwise. It gates faults() and corrections().
     */
    @Volatile private var diagnosticsReady = false
    /**
     * Capacity one: offer fails while a request is still pending, so a second caller gets false
     * instead of waiting in line.
     */
    private val faultRequests = ArrayBlockingQueue<FaultRequest>(1)
    private val correctionRequests = ArrayBlockingQueue<CorrectionRequest>(1)

    private data class FaultRequest(
        val clear: Boolean,
        val done: (Result<List<FaultCode>>) -> Unit,
    )
    private data class CorrectionRequest(
        val active: () -> Boolean,
        val done: (Result<FuelCorrections>) -> Unit,
    )

    /**
     * A finished worker leaves thread set but not alive, so start() can be called again without
     * clearing it.
     */
    val running: Boolean get() = thread?.isAlive == true

    /**
     * Returns false if a worker is still alive. Flags are reset before the new thread starts so it
     * never sees a stale stop from the previous session.
     */
    @Synchronized
    fun start(
        demo: Boolean,
        address: String?,
        adapterTuning: Boolean = true,
    ): Boolean {
        if (running) return false
        model.clear()
        stopped = false
        diagnosticsReady = false
        val worker = Thread({
            run(demo, address, adapterTuning)
        }, "MercedesOBD acquisition")
        worker.start()
        thread = worker
        return true
    }

    /**
     * stopped is set first so the worker treats the exceptions caused by interrupt and close as a
     * stop, not an error. The interrupt wakes Thread.sleep, and closing the socket aborts blocking
     * Bluetooth I/O.
     */
    fun stop() {
        stopped = true
        thread?.interrupt()
        try {
            socket?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Locked with the worker's final clearing of diagnosticsReady, so no request can be offered
     * after draining begins. On false, done is never called.
     */
    @Synchronized
    fun faults(clear: Boolean, done: (Result<List<FaultCode>>) -> Unit): Boolean =
        running && !stopped && diagnosticsReady && faultRequests.offer(FaultRequest(clear, done))

    @Synchronized
    fun corrections(
        active: () -> Boolean,
        done: (Result<FuelCorrections>) -> Unit,
    ): Boolean = running && !stopped && diagnosticsReady &&
        correctionRequests.offer(CorrectionRequest(active, done))

    /**
     * Handles at most one request per loop turn. If active() is false the request is dropped
     * without calling done. Link timeouts and interrupts are rethrown after done so the session
     * ends, while other errors leave the loop running.
     */
    private fun serviceCorrections(elm: Elm?, journal: Journal) {
        val request = correctionRequests.poll() ?: return
        if (!request.active()) return
        try {
            // Without an adapter, fixed demo values are returned.
            val values = elm?.readFuelCorrections() ?: FuelCorrections(
                33768,
                35168,
                45,
            )
            val profile = elm?.ecuProfile
            journal.event(
                "fuel_corrections",
                "demo" to (elm == null),
                "software" to profile?.software,
                "ltft_low_address" to profile?.let { addressHex(it.ltftLowAddress) },
                "ltft_high_address" to profile?.let { addressHex(it.ltftHighAddress) },
                "additive_address" to profile?.let { addressHex(it.additiveAddress) },
                *values.logValues(),
            )
            request.done(Result.success(values))
        } catch (error: Exception) {
            journal.event("fuel_corrections_error", "error" to error.toString())
            request.done(Result.failure(error))
            if (error is LinkTimeout || error is InterruptedException) throw error
        }
    }

    /**
     * In demo mode a clear empties demoFaults for the rest of the session. The reply is a copy, so
     * the caller never sees later changes. On the adapter path a clear replies with an empty list
     * and does not read the faults again.
     */
    private fun serviceFaults(
        elm: Elm?,
        journal: Journal,
        demoFaults: MutableList<FaultCode>,
    ) {
        val request = faultRequests.poll() ?: return
        try {
            if (elm == null) {
                if (request.clear) demoFaults.clear()
                journal.event("dtc_demo", "clear" to request.clear)
                request.done(Result.success(demoFaults.toList()))
            } else {
                val result = if (request.clear) {
                    elm.clearFaults()
                    emptyList()
                } else {
                    elm.readFaults()
                }
                request.done(Result.success(result))
            }
        } catch (error: Exception) {
            request.done(Result.failure(error))
            if (error is LinkTimeout || error is InterruptedException) throw error
        }
    }

    private fun run(
        demo: Boolean,
        address: String?,
        adapterTuning: Boolean,
    ) {
        var journal: Journal? = null
        var wire: BluetoothWire? = null
        try {
            // If the journal cannot be created, journal stays null and the fatal event is not
            // logged.
            val log = Journal(root, demo, adapterTuning)
            journal = log
            val temperatureAlerts = TemperatureAlerts()
            // The flag in model.accept's result raises the alert on its own, besides any alert
            // from TemperatureAlerts.
            fun publish(sample: Sample) {
                val accepted = model.accept(sample)
                log.sample(accepted.first, model.snapshot(0), accepted.second)
                if (temperatureAlerts.accept(accepted.first) || accepted.second) {
                    alert()
                }
            }
            val demoFaults = mutableListOf(
                FaultCode("P0300", 0, "DEMO")
            )

            if (demo) {
                diagnosticsReady = true
                model.mode("DEMO · SIN COCHE")
                model.setEcu(
                    null,
                    null,
                    "demo",
                )
                val started = monoMs()
                var last = started
                // Synthetic samples so the UI can run without a car
                while (!stopped) {
                    serviceFaults(null, log, demoFaults)
                    serviceCorrections(null, log)
                    val now = monoMs()
                    // t is seconds since start. sweep repeats every 8 s, e.g. t = 10.5 gives sweep
                    // 2.5.
                    val t = (now - started) / 1000.0
                    val sweep = t % 8.0
                    // load ranges from 60 to 235, and rpm from 900 to 6100.
                    val load = (60 + 175 * (0.5 + 0.5 * Math.sin(t / 2.2))).toInt()
                    val rpm = (900 + 5200 * (0.5 + 0.5 * Math.sin(t / 3.0 - 1.5))).toInt()
                    // Zero for sweep under 2, then steps down from 8. For example sweep 2.0 gives
                    // 8, sweep 5.0 gives 8 - 6 = 2, and sweep 7.0 gives -2, clamped to 0.
                    val cut = if (sweep >= 2.0) max(0, 8 - (2.0 * (sweep - 2.0)).toInt()) else 0
                    // About 13.8 to 14.2 V, divided by VOLT_SCALE, rounded and clamped to a byte.
                    val battery = round((14.0 + 0.2 * Math.sin(t / 5.0)) / Decoder.VOLT_SCALE)
                        .toInt().coerceIn(0, 255)
                    // Dead time for this battery value, plus the calibrated minimum, plus 0 to
                    // 7500 ticks. If Injection.deadtimeTicks returns null, requireNotNull throws
                    // and the session ends in ERROR.
                    val effective = requireNotNull(Injection.deadtimeTicks(battery)) +
                        Injection.calibration.minimumTicks + round(
                            7500 * (0.5 + 0.5 * Math.sin(t / 3.0 - 1.0))
                        ).toInt()
                    // Two below cut, floored at 0. For example cut 8 gives 6.
                    val residual = max(0, cut - 2)
                    publish(
                        Sample(
                            rpm,
                            effective,
                            load,
                            intArrayOf(cut, residual, 0, 0),
                            (32768 + 2500 * Math.sin(t)).toInt(),
                            34000,
                            (140 + 18 * Math.sin(t / 4.0 - 1.5)).toInt(),
                            (98 + 20 * Math.sin(t / 4.0 - 2.5)).toInt(),
                            minOf(255, load * rpm / 100_000),
                            ((-15 + 20 * Math.sin(t / 4.0) + 66) / 0.75).toInt(),
                            (255 * (0.5 + 0.5 * Math.sin(t / 3.0))).toInt(),
                            (9302 * (1.0 + 0.7 * Math.sin(t * 4.0))).toInt(),
                            battery,
                            at = now,
                            cycleMs = now - last,
                        )
                    )
                    last = now
                    // About 8 samples per second. cycleMs is the measured gap, so it is slightly
                    // above 125.
                    Thread.sleep(125)
                }
            } else {
                model.notice(tr("Conectando Bluetooth SPP…", "Connecting Bluetooth SPP…"))
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw DiagnosticException(tr("Bluetooth no disponible", "Bluetooth unavailable"))
                if (!adapter.isEnabled)
                    throw DiagnosticException(tr("Activa Bluetooth en Ajustes", "Enable Bluetooth in Settings"))
                // A null address throws here and is reported through the error handler.
                val device = adapter.getRemoteDevice(requireNotNull(address))
                // The standard Serial Port Profile service UUID.
                val channel = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                )
                // Stored before connect so that stop() can close it while connect blocks.
                socket = channel
                // Catches a stop that arrived while the socket was being created, before the
                // blocking connect.
                if (stopped) throw InterruptedException()
                // If connect has not returned after 15 s, the scheduled task closes the channel
                // and connect throws. On success the timer is cancelled so a connected socket is
                // not closed, and shutdownNow releases the executor thread in every case.
                val watchdog = Executors.newSingleThreadScheduledExecutor()
                try {
                    // Closing the socket aborts a connect() that hangs too long
                    val timer = watchdog.schedule({
                        try { channel.close() } catch (_: Exception) {}
                    }, 15, TimeUnit.SECONDS)
                    try {
                        channel.connect()
                    } finally {
                        timer.cancel(false)
                    }
                } finally {
                    watchdog.shutdownNow()
                }
                wire = BluetoothWire(channel, log)
                log.event(
                    "adapter_connection",
                    "transport" to "bluetooth_spp",
                    "bluetooth_name" to device.name,
                    "bluetooth_address" to device.address,
                )
                val elm = Elm(wire, log)
                // setup and ECU identification run before defineGroup, which needs the prepared
                // link.
                elm.setup(model::notice)
                val ecuProfile = elm.identifyEcu(model::notice)
                model.setEcu(ecuProfile, elm.ecuSoftware, elm.ecuIdentificationStatus)

                // Group reads are tried first. A DiagnosticException from defineGroup switches to
                // individual reads, while a LinkTimeout is rethrown and ends the session.
                var group = true
                try {
                    val verified = elm.defineGroup()
                    publish(verified)
                } catch (error: LinkTimeout) {
                    throw error
                } catch (error: DiagnosticException) {
                    log.event(
                        "fallback",
                        "reason" to error.toString(),
                    )
                    model.notice(tr("Grupo rechazado; lecturas individuales", "Group rejected; individual reads"))
                    group = false
                }

                if (adapterTuning) {
                    elm.optimize(group, ::publish, model::notice)
                }
                diagnosticsReady = true

                // Counts failed cycles since the last good sample, and a successful rollback does
                // not reset it. In group mode the third unrecovered failure verifies the link and
                // switches to individual reads with the count reset. In individual mode the fifth
                // unrecovered failure ends the session.
                var consecutive = 0
                while (!stopped) {
                    serviceFaults(elm, log, demoFaults)
                    serviceCorrections(elm, log)
                    try {
                        // Set every cycle so the shown mode follows elm.profile and any fallback
                        // to individual reads.
                        model.mode(if (group) "AGRUPADO" else "INDIVIDUAL", elm.profile)
                        publish(elm.acquire(group))
                        consecutive = 0
                    } catch (error: LinkTimeout) {
                        throw error
                    } catch (error: DiagnosticException) {
                        consecutive += 1
                        model.reject(error.message ?: tr("Respuesta inválida", "Invalid response"))
                        val recovered = elm.rollback(error.message ?: "Error")
                        if (!recovered) {
                            if (group && consecutive >= 3) {
                                elm.verifyLink()
                                group = false
                                consecutive = 0
                                log.event(
                                    "fallback",
                                    "reason" to tr("3 errores de grupo; RPM individual válida", "3 group errors; individual RPM valid"),
                                )
                            } else if (consecutive >= 5) {
                                throw DiagnosticException(tr("Cinco ciclos sin datos válidos", "Five cycles without valid data"))
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Errors caused by stop() and interrupts end the session silently. Anything else is
            // shown, sets mode ERROR and is logged if the journal exists.
            if (!stopped && error !is InterruptedException) {
                model.reject(error.message ?: error.toString())
                model.mode("ERROR")
                try {
                    journal?.event("fatal", "error" to error.toString())
                } catch (_: Exception) {
                }
            }
        } finally {
            // Cleared under the lock that faults() and corrections() hold from check to offer, and
            // before draining, so new requests are refused. Anything still queued gets a failure,
            // so every request that was dequeued and serviced got an answer.
            synchronized(this) { diagnosticsReady = false }
            // Callbacks here run on the worker thread, correction requests before fault requests.
            while (true) {
                val pending = correctionRequests.poll() ?: break
                pending.done(Result.failure(
                    DiagnosticException(tr("Sesión finalizada", "Session ended"))
                ))
            }
            while (true) {
                val pending = faultRequests.poll() ?: break
                pending.done(Result.failure(
                    DiagnosticException(tr("Sesión finalizada", "Session ended"))
                ))
            }
            // The wire is closed before the socket. The socket field is then cleared so a later
            // stop() does not close a finished session's socket.
            try {
                wire?.close()
            } catch (_: Exception) {
            }
            try {
                socket?.close()
            } catch (_: Exception) {
            }
            socket = null
            try {
                journal?.close()
            } catch (error: Exception) {
                // A failure to close the journal is surfaced through the model instead of being
                // swallowed.
                model.reject(tr("Error cerrando registros: ${error.message}", "Error closing logs: ${error.message}"))
            }
            // Only a requested stop calls model.stop(), so after an error the model stays in ERROR
            // mode.
            if (stopped) model.stop()
        }
    }
}
