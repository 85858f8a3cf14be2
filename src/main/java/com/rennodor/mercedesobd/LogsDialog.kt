/*
 * Shows the log files as a multi-select list inside a DialogPanel and passes the chosen file names
 * to the export, share or delete callback supplied by the caller. The selected array mirrors the
 * ListView's checked rows by index and is the only thing names() reads. Item clicks, the All
 * checkbox and updateSelection keep that array, the counter and the buttons in step. Export and
 * share dismiss the panel before their callback runs. Delete first asks in a separate AlertDialog,
 * which closes along with the panel.
 */
package com.rennodor.mercedesobd

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.TextUtils
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ListView
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class LogsDialog(
    private val activity: Activity,
    private val files: List<File>,
    private val export: (List<String>) -> Unit,
    private val share: (List<String>) -> Unit,
    private val delete: (List<String>) -> Unit
) {
    private val panel = DialogPanel(
        activity,
        tr("Registros", "Logs"),
        tr("Selecciona archivos CSV o JSONL", "Select CSV or JSONL files")
    )
    /**
     * One flag per entry of files, indexed like the list rows; names() keeps only the files whose
     * flag is set.
     */
    private val selected = BooleanArray(files.size)
    private val list = ListView(activity).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
    private val all = CheckBox(activity).apply {
        text = tr("Todos", "All")
        textSize = 14f
    }
    private val count = panel.text("", 13f, DialogPanel.MUTED)
    private val exportButton = panel.icon(R.drawable.ic_export, tr("Exportar", "Export"), DialogPanel.CYAN) { selectedAction(export) }
    private val shareButton = panel.icon(R.drawable.ic_share, tr("Compartir", "Share"), DialogPanel.CYAN) { selectedAction(share) }
    private val deleteButton = panel.icon(R.drawable.ic_delete, tr("Borrar", "Delete"), DialogPanel.RED) { confirmDelete() }
    /**
     * Kept so that dismissing the panel also closes a pending delete confirmation.
     */
    private var confirmation: AlertDialog? = null
    /**
     * True while updateSelection sets the All checkbox, so the checkbox listener ignores that
     * programmatic change.
     */
    private var updating = false

    init {
        if (files.isEmpty()) {
            panel.content.addView(
                panel.text(tr("Todavía no hay registros", "No logs yet"), 17f, DialogPanel.MUTED).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        } else {
            val dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            // Each label holds the upper-cased extension, the short date and time of last
            // modification and the formatted size, with the file name on a second line.
            val labels = files.map {
                "${it.extension.uppercase(Locale.ROOT)} · ${dateTime.format(Date(it.lastModified()))} · ${Formatter.formatFileSize(activity, it.length())}\n${it.name}"
            }
            list.adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, labels) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                    (super.getView(position, convertView, parent) as CheckedTextView).apply {
                        textSize = 14f
                        setTextColor(Color.WHITE)
                        setPadding(panel.dp(4), panel.dp(10), panel.dp(8), panel.dp(10))
                        maxLines = 3
                        ellipsize = TextUtils.TruncateAt.END
                    }
            }
            list.setOnItemClickListener { _, _, position, _ ->
                selected[position] = list.isItemChecked(position)
                updateSelection()
            }
            panel.content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        panel.actions.addView(all)
        panel.actions.addView(count, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = panel.dp(8) })
        panel.actions.addView(exportButton)
        panel.actions.addView(shareButton)
        panel.actions.addView(deleteButton)
        all.setOnCheckedChangeListener { _, checked ->
            if (!updating) {
                for (index in selected.indices) {
                    selected[index] = checked
                    list.setItemChecked(index, checked)
                }
                updateSelection()
            }
        }
        panel.dialog.setOnDismissListener { confirmation?.dismiss() }
        updateSelection()
    }

    fun show() = panel.show()

    private fun names() = files.filterIndexed { index, _ -> selected[index] }.map { it.name }

    private fun updateSelection() {
        val quantity = selected.count { it }
        count.text = "$quantity / ${files.size}"
        updating = true
        // With no files, the box stays unchecked and disabled, since a quantity of 0 would
        // otherwise equal a size of 0.
        all.isChecked = files.isNotEmpty() && quantity == files.size
        all.isEnabled = files.isNotEmpty()
        updating = false
        // All three actions are enabled only while at least one file is selected.
        listOf(exportButton, shareButton, deleteButton).forEach { it.available(quantity > 0) }
    }

    private fun selectedAction(action: (List<String>) -> Unit) {
        val names = names()
        // The guard makes a click with nothing selected do nothing and leaves the panel open.
        if (names.isEmpty()) return
        panel.dialog.dismiss()
        action(names)
    }

    private fun confirmDelete() {
        val names = names()
        if (names.isEmpty()) return
        // The message lists every selected name. Delete closes the panel and then runs the
        // callback, while Cancel closes only this dialog and keeps the selection.
        confirmation = AlertDialog.Builder(activity)
            .setTitle(tr("¿Borrar ${names.size} archivo(s)?", "Delete ${names.size} file(s)?"))
            .setMessage(names.joinToString("\n"))
            .setPositiveButton(tr("Borrar", "Delete")) { _, _ -> panel.dialog.dismiss(); delete(names) }
            .setNegativeButton(tr("Cancelar", "Cancel"), null)
            .show()
    }
}
