/*
 * Launches MainActivity under Robolectric and drives it through its menu: demo sessions, the
 * faults and corrections dialogs, swipes, locale, vibration alerts and the export, share and
 * delete log actions. The demo runs on its own thread, so waitFor polls real time while stepping
 * the main looper to run posted work such as dialog updates. Views are found by walking each
 * dialog's window tree. Teardown destroys the activity and waits until the session reports it is
 * no longer running.
 */
package com.rennodor.mercedesobd

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.Launcher.Companion.tap

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs create, start and resume, so the repaint loop is already posted.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val model get() = activity.session.model
    /**
     * The first child of the content frame is the FrameLayout that onCreate builds.
     */
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @After
    fun end() {
        controller.pause().stop().destroy()
        // Destroy stops the session asynchronously, so the next test must not start until it ends.
        while (activity.session.running) Thread.sleep(10)
    }

    /**
     * With idle set, each pass advances the main looper by 20 ms; idle = false leaves main-thread
     * work unrun.
     */
    private fun waitFor(what: String, idle: Boolean = true, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { what }
            Thread.sleep(20)
            if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Depth-first list of a view and all of its descendants.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Dialog.views() = views(window!!.decorView)

    private fun Dialog.shows(text: String) = views().any { it is TextView && text in it.text }

    @Test
    fun launchShowsTheDashboardAndTheMenuButton() {
        assertTrue(content.getChildAt(0) is DashboardView)
        val menu = content.getChildAt(1) as Button
        assertEquals(View.VISIBLE, menu.visibility)
        // The default test density is 1.0, so 48 dp is 48 px.
        assertEquals(48, menu.layoutParams.width)
        assertEquals("Select Demo or a paired adapter", model.snapshot().status)
        menu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup keeps the order in which the actions were declared.
        assertEquals(listOf("Demo", "Adapter", "Stop", "Faults", "Corrections", "Logs"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title })
    }

    @Test
    fun demoFeedsTheDashboardAndTheJournalUntilStopped() {
        tap(activity, "Demo")
        waitFor("samples") { model.snapshot().sample != null }
        // The mode label stays in Spanish under the English locale.
        assertEquals("DEMO · SIN COCHE", model.snapshot().mode)
        tap(activity, "Stop")
        waitFor("stopped") { !activity.session.running }
        assertEquals("Session stopped · logs saved", model.snapshot().status)
        assertEquals("PARADO", model.snapshot().mode)
        // The session writes its journal and CSV under filesDir/logs.
        val files = logs.listFiles()!!
        assertEquals(setOf("csv", "jsonl"), files.map { it.extension }.toSet())
        assertTrue(files.single { it.extension == "csv" }.readLines().size > 1)
    }

    private fun demoDialog(item: String): Dialog {
        tap(activity, "Demo")
        tap(activity, item)
        // The dialog just opened by the menu tap.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun faultsAreReadThenClearedInDemo() {
        val dialog = demoDialog("Faults")
        waitFor("codes") { dialog.shows("P0300") }
        dialog.views().single { it is Button && it.text == "Clear faults" }.performClick()
        // The Clear button first asks for confirmation, and the positive button starts the clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("read back") { dialog.shows("Clearing is complete and the ECU reports no faults.") }
    }

    @Test
    fun correctionsAreReadInDemo() {
        val dialog = demoDialog("Corrections")
        // The demo's corrections as the dialog shows them, signed and to two decimals.
        waitFor("corrections") { dialog.shows("+1.53 %") }
        assertTrue(dialog.shows("+3.66 %"))
    }

    @Test
    fun swipeShowsTheTemperaturesPage() {
        val dashboard = content.getChildAt(0)
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 250f))
            // All three events share one down time; the 230 px move to the right switches pages.
            dashboard.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 100f, 0))
        assertTrue(dashboard.contentDescription.toString().contains("temperatures"))
    }

    @Test
    @Config(qualifiers = "es")
    fun spanishLocaleGivesSpanishTexts() {
        assertEquals("Selecciona Demo o un adaptador emparejado", model.snapshot().status)
        content.getChildAt(1).performClick()
        // Index 2 is the Stop entry, in menu order.
        assertEquals("Detener", ShadowPopupMenu.getLatestPopupMenu().menu.getItem(2).title)
    }

    @Test
    fun temperatureNewlyOverItsLimitVibrates() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        tap(activity, "Demo")
        // Demo's coolant passes 110 °C (raw 150) about 8.4 s in; its knock rise comes at 2 s and 10 s.
        waitFor("warming", idle = false) { (model.snapshot().sample?.coolant ?: 0) >= 140 }
        // Raw 140 is 100 °C by the offset that turns 130 into 90 in the journal test, so it is
        // still under the limit; a further second of main-thread time must not vibrate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(vibrator.isVibrating)
        waitFor("hot", idle = false) { (model.snapshot().sample?.coolant ?: 0) > 150 }
        // Crossing the limit must trigger the vibrate callback.
        waitFor("alert", idle = false) { vibrator.isVibrating }
    }

    private val logs get() = File(activity.filesDir, "logs")

    /** Opens Logs from the menu with two journals, picks the named ones and taps the action. */
    private fun logsAction(action: String, vararg names: String) {
        logs.mkdirs()
        // Existing files are kept, because one test exports twice.
        for (name in listOf("a.csv", "b.jsonl")) File(logs, name).takeUnless { it.exists() }?.writeText("data of $name")
        tap(activity, "Logs")
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.views().filterIsInstance<ListView>().single()
        // List rows end with the file name, and a click toggles each named row into the selection.
        for (name in names) (0 until list.count).single { (list.adapter.getItem(it) as String).endsWith(name) }.let { list.performItemClick(null, it, 0) }
        dialog.views().single { it is ImageButton && it.contentDescription == action }.performClick()
    }

    private fun export(vararg names: String): ByteArray {
        logsAction("Export", *names)
        // Export asks for a document; the test registers a stream for the suggested title, then
        // returns that URI as the result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val document = Uri.parse("content://documents/${request.intent.getStringExtra(Intent.EXTRA_TITLE)}")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        return written.toByteArray()
    }

    @Test
    fun exportCopiesTheChosenLogsIntoTheDocument() {
        // A single log is copied as is, while two logs arrive as a zip with one entry each.
        assertEquals("data of a.csv", String(export("a.csv")))
        val zip = ZipInputStream(export("a.csv", "b.jsonl").inputStream())
        assertEquals(setOf("a.csv", "b.jsonl"), generateSequence { zip.nextEntry?.name }.toSet())
    }

    @Test
    fun shareSendsAUriThatTheProviderAnswers() {
        logsAction("Share", "b.jsonl")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.rennodor.mercedesobd.logs", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider reports the NDJSON type for a jsonl file.
        assertEquals("application/x-ndjson", activity.contentResolver.getType(uri))
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("b.jsonl", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // "data of b.jsonl" is 8 + 7 = 15 bytes.
            assertEquals(15L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("data of b.jsonl", activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    }

    @Test
    fun deleteRemovesOnlyTheChosenLogs() {
        logsAction("Delete", "a.csv")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete runs after the confirmation, once posted main-thread work has been drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("b.jsonl"), logs.list()!!.toList())
    }
}
