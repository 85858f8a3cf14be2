package com.rennodor.mercedesobd

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupMenu
import java.io.File

/** The app's start: the dashboard full screen, with the menu button at the right of its footer. */
class MainActivity : Activity() {
    lateinit var session: Session
        private set
    private lateinit var dashboard: DashboardView
    private var demo = false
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
        session = Session(File(filesDir, "logs"), model) {
            getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        dashboard = DashboardView(this, model)
        val size = (48 * resources.displayMetrics.density).toInt()
        val menu = Button(this).apply {
            text = tr("Menú", "Menu")
            textSize = 11f
            isAllCaps = false
            minWidth = 0; setMinimumWidth(0); minHeight = 0; setMinimumHeight(0); setPadding(0, 0, 0, 0)
            setOnClickListener { showMenu(this) }
        }
        setContentView(FrameLayout(this).apply {
            addView(dashboard)
            addView(menu, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END))
        })
    }

    private fun showMenu(anchor: Button) {
        val actions = linkedMapOf<String, () -> Unit>(
            "Demo" to { demo = true; session.start(true, null) },
            tr("Adaptador", "Adapter") to ::chooseAdapter,
            tr("Detener", "Stop") to session::stop,
            tr("Averías", "Faults") to { FaultsDialog(this, session, demo).show() },
            tr("Correcciones", "Corrections") to { CorrectionsDialog(this, session, demo).show() },
        )
        PopupMenu(this, anchor).apply {
            actions.keys.forEach { menu.add(it) }
            setOnMenuItemClickListener { item -> actions.getValue(item.title.toString())(); true }
            show()
        }
    }

    @SuppressLint("MissingPermission")
    private fun chooseAdapter() {
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
            return
        }
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().toList()
        if (devices.isEmpty()) {
            session.model.notice(tr("No hay adaptadores emparejados", "No paired adapters"))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(tr("Adaptador OBD emparejado", "Paired OBD adapter"))
            .setItems(devices.map { "${it.name}\n${it.address}" }.toTypedArray()) { _, index ->
                demo = false
                session.start(false, devices[index].address)
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) chooseAdapter()
    }

    override fun onResume() {
        super.onResume()
        dashboard.post(redraw)
    }

    override fun onPause() {
        dashboard.removeCallbacks(redraw)
        super.onPause()
    }

    override fun onDestroy() {
        session.stop()
        super.onDestroy()
    }
}
