package com.rennodor.mercedesobd

/**
 * Maps a 1200×680 skin onto the view. With height 1360 and menu 100, the footer is 118, content
 * 1242 and contentScaleY 2.
 */
class DashboardLayout(width: Float, height: Float, menuSize: Float) {
    val scaleX: Float = width / WIDTH
    // The footer is never shorter than the menu button and leaves at least one pixel for content.
    val footerHeight: Float = maxOf(FOOTER_HEIGHT * height / HEIGHT, menuSize).coerceAtMost(height - 1f)
    val contentHeight: Float = height - footerHeight
    val contentScaleY: Float = contentHeight / CONTENT_HEIGHT
    // Footer text width left of the menu button, in skin units.
    val footerTextWidth: Float = ((width - menuSize) / scaleX - 16f).coerceAtLeast(0f)

    companion object {
        const val WIDTH = 1200f
        const val HEIGHT = 680f
        const val FOOTER_HEIGHT = 59f
        const val CONTENT_HEIGHT = HEIGHT - FOOTER_HEIGHT
    }
}
