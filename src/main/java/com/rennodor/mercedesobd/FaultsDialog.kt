/*
 * Shows the ECU's stored fault codes in a DialogPanel and lets the user refresh or clear them.
 * Every read or clear goes through request, which hands the job to Session.faults. The result is
 * posted back to the main-thread handler and rendered by status or showCodes. After an accepted
 * clear, a follow-up read runs 250 ms later as a check, and confirmedClear carries that context
 * into its messages. The busy flag and live() stop overlapping requests and stop updates after the
 * dialog or activity is gone.
 */
package com.rennodor.mercedesobd

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import java.text.DateFormat
import java.util.Date

class FaultsDialog(
    private val activity: Activity,
    private val session: Session,
    demo: Boolean
) {
    /**
     * Reused in showCodes as the prefix of the subtitle, ahead of the read time.
     */
    private val description = if (demo) {
        tr("DEMO · datos simulados", "DEMO · simulated data")
    } else {
        tr("Memoria de averías del motor", "Engine fault memory")
    }
    private val panel = DialogPanel(
        activity,
        tr("Errores de la ECU", "ECU fault codes"),
        description
    )
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Refresh starts a plain read. The clear button below only opens a confirmation prompt.
     */
    private val read = panel.button(R.drawable.ic_refresh, tr("Actualizar", "Refresh"), DialogPanel.CYAN) {
        request(clearRequest = false)
    }
    private val clear = panel.button(R.drawable.ic_delete, tr("Borrar errores", "Clear faults"), DialogPanel.RED) {
        confirmClear()
    }
    /**
     * True while a session request is in flight or the 250 ms check read is pending. While it is
     * set, request and confirmClear return without doing anything.
     */
    private var busy = false
    private var confirmation: AlertDialog? = null
    /**
     * Set once a clear is accepted, so that the check read that follows can say whether the faults
     * are gone. Every request that is not a check read resets it.
     */
    private var confirmedClear = false

    init {
        panel.actions.addView(read, LinearLayout.LayoutParams(0, panel.dp(48), 1f).apply {
            marginEnd = panel.dp(8)
        })
        panel.actions.addView(clear, LinearLayout.LayoutParams(0, panel.dp(48), 1f))
        // Clear stays disabled until a read returns at least one code.
        clear.available(false)
        // The first read waits for the show event, because request needs live(), and live()
        // requires the dialog to be showing.
        panel.dialog.setOnShowListener {
            request(clearRequest = false)
        }
        panel.dialog.setOnDismissListener {
            // Drops queued session results and the pending check read so that nothing runs against
            // a closed dialog.
            handler.removeCallbacksAndMessages(null)
            confirmation?.dismiss()
        }
    }

    fun show(): Dialog {
        return panel.show()
    }

    /**
     * Checked before every request and again when a result arrives, so closing the dialog or
     * finishing the activity stops all UI updates.
     */
    private fun live(): Boolean =
        panel.dialog.isShowing && !activity.isFinishing && !activity.isDestroyed

    /**
     * Replaces all content with a header row (an optional spinner and the title) and a scrolling
     * detail text. A zero height with weight 1 gives the detail text the remaining space.
     */
    private fun status(title: String, detail: String, color: Int, loading: Boolean = false) {
        panel.content.removeAllViews()
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (loading) {
                addView(ProgressBar(activity).apply {
                    indeterminateTintList = ColorStateList.valueOf(DialogPanel.CYAN)
                }, LinearLayout.LayoutParams(panel.dp(24), panel.dp(24)).apply {
                    marginEnd = panel.dp(12)
                })
            }
            addView(panel.text(title, 18f, color, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            panel.content.addView(this)
        }
        panel.content.addView(ScrollView(activity).apply {
            addView(panel.text(detail, 15f, DialogPanel.MUTED).apply {
                setPadding(0, panel.dp(12), 0, 0)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun showCodes(codes: List<FaultCode>) {
        // Stamps the subtitle with the local time of this read, so the user can tell a fresh
        // result from an old one.
        panel.subtitle.text = "$description · ${DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date())}"
        // Clearing is offered only when there is something to clear.
        clear.available(codes.isNotEmpty())
        if (codes.isEmpty()) {
            status(
                tr("Sin errores almacenados", "No stored faults"),
                if (confirmedClear) {
                    tr(
                        "El borrado se ha completado y la ECU ya no devuelve errores.",
                        "Clearing is complete and the ECU reports no faults."
                    )
                } else {
                    tr(
                        "La ECU no ha devuelto códigos de error.",
                        "The ECU returned no fault codes."
                    )
                },
                DialogPanel.GREEN
            )
            return
        }
        panel.content.removeAllViews()
        // One code gets the singular label. Any other count uses the plural, e.g. "3 stored
        // faults".
        val count = if (codes.size == 1) {
            tr("1 error almacenado", "1 stored fault")
        } else {
            tr("${codes.size} errores almacenados", "${codes.size} stored faults")
        }
        panel.content.addView(panel.text(count, 17f, DialogPanel.AMBER, true))
        // The check read after a clear still found codes, so the user is told they survived.
        if (confirmedClear) {
            panel.content.addView(panel.text(
                tr(
                    "La ECU sigue indicando estos errores tras el borrado.",
                    "The ECU still reports these faults after clearing."
                ),
                13f,
                DialogPanel.MUTED
            ))
        }
        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, panel.dp(10), 0, 0)
        }
        for (code in codes) {
            list.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(panel.dp(14), panel.dp(10), panel.dp(14), panel.dp(10))
                background = panel.background(Color.rgb(21, 38, 58))
                addView(panel.text(code.code, 23f, DialogPanel.AMBER, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The raw status byte is shown as two hex digits, e.g. status 8 appears as 0x08.
                addView(panel.text("${tr("Estado ECU", "ECU status")} ${"0x%02X".format(code.status)}", 14f, DialogPanel.MUTED))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = panel.dp(8) })
        }
        panel.content.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Starts a read, or a clear when clearRequest is true, and shows a loading state.
     * checkingClear marks the read that checks a clear and keeps confirmedClear set for it.
     */
    private fun request(clearRequest: Boolean, checkingClear: Boolean = false) {
        // Repeated taps during a request are ignored.
        if (busy || !live()) return
        busy = true
        if (!checkingClear) confirmedClear = false
        read.available(false)
        clear.available(false)
        status(
            when {
                clearRequest -> tr("Borrando errores…", "Clearing faults…")
                else -> tr("Leyendo errores…", "Reading faults…")
            },
            if (checkingClear) {
                tr(
                    "Borrado aceptado. Comprobando la memoria de averías.",
                    "Clear request accepted. Checking fault memory."
                )
            } else {
                tr("Esperando respuesta de la ECU", "Waiting for the ECU response")
            },
            DialogPanel.CYAN,
            loading = true
        )
        // Session.faults reports whether it took the request. Its callback is posted to the main
        // looper, which makes the view changes and the busy updates run on the UI thread.
        val accepted = session.faults(clearRequest) { result ->
            handler.post {
                // A result that arrives after the dialog closed is discarded.
                if (!live()) return@post
                busy = false
                read.available(true)
                result.fold(
                    onSuccess = {
                        if (clearRequest) {
                            confirmedClear = true
                            // busy stays true during the 250 ms wait, so neither button can start
                            // another request before the check read.
                            busy = true
                            read.available(false)
                            status(
                                tr("Borrado aceptado", "Clear request accepted"),
                                tr(
                                    "Comprobando si quedan errores…",
                                    "Checking for remaining faults…"
                                ),
                                DialogPanel.GREEN,
                                loading = true
                            )
                            // Read the fault memory again to verify the clear
                            handler.postDelayed({
                                // busy is cleared just before the check read, because request
                                // returns at once while busy is set.
                                busy = false
                                request(clearRequest = false, checkingClear = true)
                            }, 250)
                        } else {
                            showCodes(it)
                        }
                    },
                    onFailure = { error ->
                        status(
                            if (clearRequest) {
                                tr("No se pudo confirmar el borrado", "Could not confirm clearing")
                            } else {
                                tr("No se pudieron leer los errores", "Could not read faults")
                            },
                            (if (confirmedClear) {
                                tr(
                                    "El borrado fue aceptado, pero la comprobación ha fallado.\n\n",
                                    "Clearing was accepted, but verification failed.\n\n"
                                )
                            } else {
                                ""
                            }) +
                                (error.message ?: error.toString()),
                            DialogPanel.RED
                        )
                    }
                )
            }
        }
        // Session refused the request, so the buttons are restored (clear stays disabled) and the
        // user is told to connect or start the demo.
        if (!accepted) {
            busy = false
            read.available(true)
            status(
                tr("ECU no disponible", "ECU unavailable"),
                tr(
                    "Conecta la ECU o inicia Demo. Si la conexión está arrancando, espera a recibir datos y pulsa Actualizar.",
                    "Connect the ECU or start Demo. If the connection is starting, wait for live data and tap Refresh."
                ),
                DialogPanel.AMBER
            )
        }
    }

    /**
     * Clearing always needs an explicit confirmation. Only the positive button sends the clear
     * request. The prompt is kept in confirmation so that dismissing the panel closes it too.
     */
    private fun confirmClear() {
        if (busy || !live()) return
        confirmation = AlertDialog.Builder(activity)
            .setTitle(tr("¿Borrar los errores de la ECU?", "Clear ECU faults?"))
            .setMessage(tr(
                "Se borrarán los errores y sus datos de diagnóstico. Motor parado y contacto puesto.",
                "Faults and their diagnostic data will be erased. Engine stopped, ignition on."
            ))
            .setPositiveButton(tr("Borrar", "Clear")) { _, _ -> request(clearRequest = true) }
            .setNegativeButton(tr("Cancelar", "Cancel"), null)
            .show()
    }
}
