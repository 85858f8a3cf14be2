package com.rennodor.mercedesobd

import android.view.View

/**
 * A disabled view is drawn at 35% opacity so the state is visible.
 */
fun View.available(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else .35f
}
