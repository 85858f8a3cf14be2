/*
 * Reads the learned fuel corrections on demand through the session and shows them in a dialog
 * panel, with no periodic polling. Showing the dialog marks it active and starts a request. The
 * request blocks repeats, disables Refresh, shows a spinner and hands session.corrections a
 * predicate on active plus a callback. The callback is re-posted to the main looper, where it
 * re-checks that the dialog is live before re-enabling Refresh and drawing either the values or
 * the error. Dismissing clears active and drops any pending posts.
 */
package com.rennodor.mercedesobd

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import java.text.DateFormat
import java.util.Date

class CorrectionsDialog(
    private val activity: Activity,
    private val session: Session,
    demo: Boolean,
) {
    /**
     * Kept so that request can reset the subtitle to it and showResult can append the read time to
     * it.
     */
    private val description = if (demo) tr("DEMO · datos simulados", "DEMO · simulated data") else tr("Adaptaciones aprendidas · lectura puntual", "Learned adaptations · snapshot")
    private val panel = DialogPanel(activity, tr("Lectura de correcciones", "Correction readings"), description)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because the predicate passed to session.corrections reads it from whichever thread
     * the session runs it on.
     */
    @Volatile private var active = false
    /**
     * Changed only on the main thread: in the show listener, the Refresh click, the handler post
     * and the refusal branch.
     */
    private var busy = false

    private val refresh: Button = panel.button(R.drawable.ic_refresh, tr("Actualizar", "Refresh"), DialogPanel.CYAN) { request() }

    init {
        panel.actions.addView(panel.text(tr("Sin lecturas periódicas", "No periodic reads"), 13f, DialogPanel.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        panel.actions.addView(refresh, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, panel.dp(48)))
        // The first read starts only once the dialog is on screen, so isLive already holds.
        panel.dialog.setOnShowListener { active = true; request() }
        // Removing every callback stops a pending result post from touching views after the dialog
        // closes.
        panel.dialog.setOnDismissListener { active = false; handler.removeCallbacksAndMessages(null) }
    }

    fun show(): Dialog = panel.show()
    /**
     * Guards every view update against a closed dialog or a finishing or destroyed activity.
     */
    private val isLive get() = active && panel.dialog.isShowing && !activity.isFinishing && !activity.isDestroyed

    /**
     * Replaces all content, so the spinner, the error and the hint never pile up.
     */
    private fun status(message: String, color: Int, loading: Boolean = false) {
        panel.content.removeAllViews()
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        if (loading) box.addView(ProgressBar(activity).apply { indeterminateTintList = ColorStateList.valueOf(DialogPanel.CYAN) }, LinearLayout.LayoutParams(panel.dp(28), panel.dp(28)).apply { bottomMargin = panel.dp(12) })
        box.addView(panel.text(message, 16f, color))
        panel.content.addView(ScrollView(activity).apply { addView(box) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun showResult(value: FuelCorrections) {
        // Stamps the subtitle with the local time of this result, for example "… · 14:03:27".
        panel.subtitle.text = "$description · ${DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date())}"
        panel.content.removeAllViews()
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Shows a signed percentage with two decimals, such as "+1.25 %", in the app locale.
        showResultRow(box, "LTFT low", String.format(I18n.locale, "%+.2f %%", Decoder.trim(value.low)))
        showResultRow(box, "LTFT high", String.format(I18n.locale, "%+.2f %%", Decoder.trim(value.high)))
        // The main line shows milliseconds with three decimals. The detail line shows the raw
        // signed ECU value, such as "+12 ECU units".
        showResultRow(box, tr("Corrección aditiva", "Additive correction"), String.format(I18n.locale, "~%+.3f ms", value.additiveMs), String.format(I18n.locale, "%+d", value.additiveSigned) + tr(" unidades ECU", " ECU units"))
        box.addView(panel.text(tr("Tiempo de la aditiva estimado. Actualiza para volver a consultar.", "Additive duration is estimated. Refresh to read again."), 13f, DialogPanel.MUTED))
        panel.content.addView(ScrollView(activity).apply { addView(box) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun showResultRow(parent: LinearLayout, title: String, value: String, detail: String? = null) {
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(panel.dp(14), panel.dp(10), panel.dp(14), panel.dp(10))
            background = panel.background(Color.rgb(21, 38, 58))
        }
        row.addView(panel.text(title, 15f, DialogPanel.MUTED), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val values = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }
        values.addView(panel.text(value, 21f, DialogPanel.GREEN, true))
        if (detail != null) values.addView(panel.text(detail, 12f, DialogPanel.MUTED))
        row.addView(values)
        parent.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = panel.dp(8) })
    }

    private fun request() {
        // Ignores taps while a read is pending or the dialog is not live.
        if (busy || !isLive) return
        busy = true
        refresh.available(false)
        panel.subtitle.text = description
        status(tr("Leyendo LTFT low, high y corrección aditiva…", "Reading LTFT low, high and additive correction…"), DialogPanel.CYAN, true)
        // The callback may arrive on another thread, so all UI work is posted to the main handler.
        val accepted = session.corrections({ active }) { result ->
            handler.post {
                // The dialog may have been dismissed while the read ran; in that case nothing is
                // drawn.
                if (!isLive) return@post
                busy = false
                refresh.available(true)
                result.fold(
                    onSuccess = ::showResult,
                    onFailure = { status(tr("No se pudieron leer las correcciones.\n\n", "Could not read corrections.\n\n") + (it.message ?: it.toString()), DialogPanel.RED) },
                )
            }
        }
        // A refused request never reaches the callback path, so Refresh is restored here and an
        // amber hint is shown.
        if (!accepted) {
            busy = false
            refresh.available(true)
            status(tr("Conecta la ECU o inicia Demo. Espera a recibir datos y pulsa Actualizar. Si hay otra consulta en curso, espera a que termine.", "Connect the ECU or start Demo. Wait for live data and tap Refresh. If another request is running, wait for it to finish."), DialogPanel.AMBER)
        }
    }
}
