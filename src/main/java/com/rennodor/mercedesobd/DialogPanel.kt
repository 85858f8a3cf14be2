/*
 * Builds a dark modal dialog from code. The dialog has a header with a title, subtitle and close
 * icon, a divider, a content area that grows, a second divider and a fixed-height action row.
 * Callers fill content and actions using the text, icon and button factories, which apply the
 * panel's density scaling and colours. They then call show, which sizes the window only after the
 * dialog is shown. The available extension greys out disabled views.
 */
package com.rennodor.mercedesobd

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min

/**
 * Title and description are used only while building the layout, and nothing appears on screen
 * until show is called.
 */
class DialogPanel(val activity: Activity, title: String, description: String) {
    val dialog = Dialog(activity)
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val actions = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    /**
     * Unlike the title view, this TextView is held as a field, so it stays reachable after
     * construction.
     */
    val subtitle = text(description, 13f, MUTED)

    init {
        // Android requires window features to be requested before setContentView, which comes at
        // the end of init.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val round = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(12), dp(20), dp(12)) }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(title, 21f, Color.WHITE, true))
                addView(subtitle)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        header.addView(icon(R.drawable.ic_close, tr("Cerrar", "Close")) { dialog.dismiss() })
        round.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        round.addView(View(activity).apply { setBackgroundColor(Color.rgb(40, 59, 81)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(8) })
        // Height 0 with weight 1 lets content fill the space between the dividers, so the action
        // row stays at the bottom of the height that show sets.
        round.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12); bottomMargin = dp(12) })
        round.addView(View(activity).apply { setBackgroundColor(Color.rgb(40, 59, 81)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        round.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(4) })
        dialog.setContentView(round)
        dialog.setCanceledOnTouchOutside(true)
    }

    /**
     * The result is truncated, so at density 2.75, 20dp becomes 55 px.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    fun text(value: String, size: Float = 15f, color: Int = Color.WHITE, bold: Boolean = false) =
        TextView(activity).apply {
            text = value; textSize = size; setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * A 48dp button with 12dp padding on each side leaves a 24dp image. The borderless ripple
     * comes from the activity theme.
     */
    fun icon(resource: Int, label: String, color: Int = MUTED, action: () -> Unit) =
        ImageButton(activity).apply {
            setImageResource(resource)
            imageTintList = ColorStateList.valueOf(color)
            contentDescription = label
            tooltipText = label
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            val selectable = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectable, true)
            setBackgroundResource(selectable.resourceId)
            setOnClickListener { action() }
        }

    fun button(resource: Int, label: String, color: Int, action: () -> Unit) =
        Button(activity).apply {
            text = label; textSize = 14f; isAllCaps = false; setTextColor(color)
            minWidth = 0; setMinimumWidth(0); setPadding(dp(12), 0, dp(12), 0)
            // Inside apply, a bare background would name the Button's own property, so the
            // qualifier is needed to call the panel's drawable factory.
            background = this@DialogPanel.background(Color.rgb(24, 43, 62))
            // mutate keeps the tint from reaching other drawables loaded from the same resource.
            // If getDrawable returns null, the button has no icon.
            setCompoundDrawablesWithIntrinsicBounds(activity.getDrawable(resource)?.mutate()?.apply { setTint(color) }, null, null, null)
            compoundDrawablePadding = dp(8)
            setOnClickListener { action() }
        }

    fun background(color: Int, radius: Int = 12) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }

    /**
     * The decor view can report a size of 0 before layout, so the screen metrics are used then.
     * For example, at 1080 px wide and density 3, the width is min(2040, 1080 - 96) = 984 px. The
     * window is sized after dialog.show, where getWindow is no longer null in practice.
     */
    fun show(): Dialog {
        dialog.show()
        val rootView = activity.window.decorView
        val displayMetrics = activity.resources.displayMetrics
        val width = rootView.width.takeIf { it > 0 } ?: displayMetrics.widthPixels
        val height = rootView.height.takeIf { it > 0 } ?: displayMetrics.heightPixels
        dialog.window?.apply {
            setBackgroundDrawable(background(Color.rgb(12, 23, 38), 20))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(.65f)
            setLayout(min(dp(680), width - dp(32)), min(dp(480), height - dp(48)))
        }
        return dialog
    }

    companion object {
        val CYAN = Color.rgb(87, 216, 237)
        val MUTED = Color.rgb(154, 174, 200)
        val RED = Color.rgb(255, 112, 112)
        val GREEN = Color.rgb(69, 237, 203)
        val AMBER = Color.rgb(255, 210, 122)
    }
}

/**
 * Turns clicks on or off and dims the view to 35% opacity while it is disabled.
 */
fun View.available(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else .35f
}
