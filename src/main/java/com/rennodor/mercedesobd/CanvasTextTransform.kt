package com.rennodor.mercedesobd

/**
 * Text is drawn at the uniform textScale inside a canvas scaled by scaleX × scaleY: the correction
 * scales undo the canvas' stretch, so glyphs keep their proportions.
 */
class CanvasTextTransform(scaleX: Float, scaleY: Float, textScale: Float) {
    val correctionX: Float = textScale / scaleX
    val correctionY: Float = textScale / scaleY

    /**
     * A width in canvas units, as the width the text may measure before the correction scale.
     */
    fun availableWidth(width: Float): Float = width / correctionX
}
