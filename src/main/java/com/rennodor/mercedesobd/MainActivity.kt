/*
 * Builds the session, its Model and the log folders, then lays the dashboard under a small menu
 * button in one full-screen frame. Menu labels map to actions: Demo or a paired Bluetooth device
 * starts the Session, and the remaining entries stop it or open the faults, corrections and logs
 * dialogs. While the activity is resumed, a self-reposting Runnable keeps the dashboard
 * repainting. A log export takes two steps: the prepared file is held in a field while the user
 * picks a document, and onActivityResult copies it there. A share instead sends a content URI that
 * the log provider answers.
 */
package com.rennodor.mercedesobd

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.Toast
import java.io.File

/** The app's start: the dashboard full screen, with the menu button at the right of its footer. */
class MainActivity : Activity() {
    /**
     * Set only in onCreate, but readable from outside; the tests reach the model and the running
     * flag through it.
     */
    lateinit var session: Session
        private set
    private lateinit var dashboard: DashboardView
    private lateinit var files: LogFiles
    /**
     * Set true by Demo and false when a paired device is picked, then passed to the faults and
     * corrections dialogs.
     */
    private var demo = false
    /** The prepared export waiting for the document the user picks. */
    private var exporting: File? = null
    /**
     * Each run posts itself again, so the loop lasts until onPause removes it; 50 ms gives five
     * repaints per flash step.
     */
    private val redraw = object : Runnable {
        override fun run() {
            // Model changes on Session's thread and the flashes follow a 250 ms cadence.
            dashboard.invalidate()
            dashboard.postDelayed(this, 50)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = Model()
        val logs = File(filesDir, "logs")
        files = LogFiles(logs, File(cacheDir, "log_exports"))
        // The callback vibrates once for 150 ms at the default amplitude; if no Vibrator service
        // is returned, the safe call skips it.
        session = Session(logs, model) {
            getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        dashboard = DashboardView(this, model)
        // 48 dp in pixels: at density 1.0 this is 48, the width the launch test expects.
        val size = (48 * resources.displayMetrics.density).toInt()
        val menu = Button(this).apply {
            text = tr("Menú", "Menu")
            textSize = 11f
            isAllCaps = false
            // Both the TextView and View minimums are cleared, so the button's default minimum
            // size cannot override the square layout size below.
            minWidth = 0; setMinimumWidth(0); minHeight = 0; setMinimumHeight(0); setPadding(0, 0, 0, 0)
            setOnClickListener { showMenu(this) }
        }
        setContentView(FrameLayout(this).apply {
            addView(dashboard)
            // Added after the dashboard, so it is drawn above it, anchored to the bottom-end
            // corner.
            addView(menu, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END))
        })
    }

    private fun showMenu(anchor: Button) {
        // The map keeps insertion order, which fixes the popup order, and its keys are the
        // translated labels, so each clicked title is looked up by its text.
        val actions = linkedMapOf<String, () -> Unit>(
            "Demo" to { demo = true; session.start(true, null) },
            tr("Adaptador", "Adapter") to ::chooseAdapter,
            tr("Detener", "Stop") to session::stop,
            tr("Averías", "Faults") to { FaultsDialog(this, session, demo).show() },
            tr("Correcciones", "Corrections") to { CorrectionsDialog(this, session, demo).show() },
            tr("Registros", "Logs") to { LogsDialog(this, files.list(), ::export, ::share, ::delete).show() },
        )
        PopupMenu(this, anchor).apply {
            actions.keys.forEach { menu.add(it) }
            // getValue cannot miss, since every item title was added from the map's own keys;
            // returning true marks the click as handled.
            setOnMenuItemClickListener { item -> actions.getValue(item.title.toString())(); true }
            show()
        }
    }

    @SuppressLint("MissingPermission")
    private fun chooseAdapter() {
        // From API 31, bonded devices need BLUETOOTH_CONNECT at runtime; once it is granted,
        // onRequestPermissionsResult calls this method again.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
            return
        }
        // With no Bluetooth adapter the safe call gives null, and orEmpty turns it into the empty
        // case below.
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().toList()
        if (devices.isEmpty()) {
            session.model.notice(tr("No hay adaptadores emparejados", "No paired adapters"))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(tr("Adaptador OBD emparejado", "Paired OBD adapter"))
            .setItems(devices.map { "${it.name}\n${it.address}" }.toTypedArray()) { _, index ->
                demo = false
                // The list built above keeps the same index order as the rows shown, so the index
                // picks the tapped device.
                session.start(false, devices[index].address)
            }
            .show()
    }

    /** Failures are told to the user rather than ending the app. */
    private fun attempt(action: () -> Unit) = try {
        action()
    } catch (error: Exception) {
        // An exception with no message falls back to its toString, so the toast always shows some
        // text.
        Toast.makeText(this, tr("Error con los registros: ", "Log error: ") + (error.message ?: error.toString()), Toast.LENGTH_LONG).show()
    }

    private fun export(names: List<String>) = attempt {
        val file = files.prepare(names)
        // Stored before the picker opens, because the chosen document only arrives later, in
        // onActivityResult.
        exporting = file
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(LogFiles.mime(file)).putExtra(Intent.EXTRA_TITLE, file.name),
            EXPORT,
        )
    }

    private fun share(names: List<String>) = attempt {
        // The same preparation as export, but the file is handed to other apps through a content
        // URI instead of being copied.
        val file = files.prepare(names)
        // LogShareProvider serves <export folder>/<file> below cacheDir/log_exports.
        val uri = Uri.Builder().scheme("content").authority("$packageName.logs")
            .appendPath(file.parentFile!!.name).appendPath(file.name).build()
        // The grant flag lets the chosen receiving app read this one URI without a wider
        // permission.
        val send = Intent(Intent.ACTION_SEND).setType(LogFiles.mime(file))
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, tr("Compartir registros", "Share logs")))
    }

    private fun delete(names: List<String>) = attempt {
        // files.delete returns the names it could not remove; error() throws
        // IllegalStateException, which attempt shows as a toast.
        val failed = files.delete(names)
        if (failed.isNotEmpty()) error(tr("no se pudieron borrar ", "could not delete ") + failed.joinToString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val file = exporting
        val target = data?.data
        // Other request codes, a cancelled pick or a missing target return early and leave
        // exporting set; the next export replaces it.
        if (requestCode != EXPORT || resultCode != RESULT_OK || file == null || target == null) return
        exporting = null
        attempt {
            // openOutputStream may return null, which requireNotNull turns into an exception; the
            // nested use blocks close both streams.
            requireNotNull(contentResolver.openOutputStream(target)).use { output -> file.inputStream().use { it.copyTo(output) } }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only BLUETOOTH_CONNECT is ever requested, so the first result decides.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) chooseAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Starts the repaint loop at once on each resume.
        dashboard.post(redraw)
    }

    override fun onPause() {
        // Removing the Runnable stops repaints while the activity is not visible.
        dashboard.removeCallbacks(redraw)
        super.onPause()
    }

    override fun onDestroy() {
        // Stopping here keeps the session from outliving the activity; the test teardown shows the
        // stop finishes asynchronously.
        session.stop()
        super.onDestroy()
    }

    /**
     * Request code for the document picker, distinct from the permission request's 1.
     */
    private companion object { const val EXPORT = 2 }
}
