/*
 * Renders a two-page vehicle telemetry dashboard on one custom View, drawing everything by hand
 * onto a Canvas in a fixed design coordinate space that is rescaled to the real view size on every
 * frame. onDraw takes one snapshot from the model and decides whether its sample is fresh enough
 * to show. It then draws the main page, the temperature page or both side by side according to
 * pagePosition, followed by a footer and two page dots. Horizontal swipes in onTouchEvent move
 * pagePosition directly while dragging and hand off to showPage, which animates it to 0 (main) or
 * 1 (temperatures). The drawing helpers share one Paint, one Path and the current textTransform,
 * so they reset the shader, style and alpha they rely on before drawing.
 */
package com.rennodor.mercedesobd

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

/**
 * The model is read only in onDraw, through one snapshot per frame; all page, touch and scale
 * state below lives in the view itself.
 */
class DashboardView(context: Context, private val model: Model) : View(context) {
    // Percorsi di disegno riutilizzati a ogni frame; evitano allocazioni nel ciclo grafico.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Palette colours also act as keys in gradientPeak, which compares them by exact colour value.
     */
    private val cyan = Color.rgb(87, 216, 237)
    private val amber = Color.rgb(255, 210, 122)
    private val green = Color.rgb(69, 237, 203)
    private val purple = Color.rgb(135, 56, 252)
    private val red = Color.rgb(255, 34, 34)
    private val muted = Color.rgb(154, 174, 200)
    private val path = Path()
    /**
     * Continuous page offset: 0 shows only the main page, 1 only the temperature page, and values
     * in between, seen while dragging or animating, make onDraw draw both pages.
     */
    private var pagePosition = 0f
    /**
     * The page committed to by the last showPage call; a tap or a cancelled gesture animates back
     * to it.
     */
    private var temperaturesPage = false
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * pagePosition at touch-down, so a drag adds its delta to where the pages were, even in the
     * middle of an animation.
     */
    private var touchStartPosition = 0f
    /**
     * Set once a move qualifies as a horizontal swipe; until then moves do not shift the pages.
     */
    private var draggingPage = false
    /**
     * Minimum horizontal travel for a swipe: the larger of 48 dp and three touch slops, e.g.
     * density 2 and a 16 px slop give max(96, 48) = 96 px.
     */
    private val swipeDistance = max(
        48f * resources.displayMetrics.density,
        ViewConfiguration.get(context).scaledTouchSlop * 3f
    )
    private var pageAnimator: ValueAnimator? = null
    /**
     * Fonts are loaded once here, and drawText picks between them on every call.
     */
    private val regularFont: Typeface = resources.getFont(R.font.cascadia_regular)
    private val boldFont: Typeface = resources.getFont(R.font.cascadia_bold)
    /**
     * Design-to-pixel scale factors, recomputed at the start of every onDraw; canvasScaleY is
     * overwritten with the footer scale before the footer is drawn.
     */
    private var canvasScaleX = 1f
    private var canvasScaleY = 1f
    private var textScale = 1f
    private var textTransform = CanvasTextTransform(1f, 1f, 1f)
    private val menuSizePx = 48f * resources.displayMetrics.density
    /**
     * When false, over-limit temperature gauges and the knock card stop blinking; the gauges still
     * turn red.
     */
    var flashEnabled = true

    init {
        // The initial description matches the main page, which pagePosition 0 shows.
        contentDescription = tr(
            "MercedesOBD: RPM, carga, inyecci\u00f3n, correcciones y mezcla",
            "MercedesOBD: RPM, load, injection, corrections and mixture",
        )
        isFocusable = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every branch returns true, so the view keeps receiving the whole gesture even when no
        // drag starts.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stopping a running page animation freezes pagePosition where it is, so the new
                // touch picks the pages up from that spot.
                pageAnimator?.cancel()
                touchStartX = event.x
                touchStartY = event.y
                touchStartPosition = pagePosition
                draggingPage = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                // A drag starts only once horizontal travel reaches swipeDistance and exceeds 1.5
                // times the vertical travel, e.g. 120 px across and 70 px down qualifies (120 >
                // 105), while 120 across and 90 down does not.
                if (!draggingPage &&
                    abs(deltaX) >= swipeDistance &&
                    abs(deltaX) > abs(deltaY) * 1.5f
                ) {
                    draggingPage = true
                    // From here on the parent may not intercept the gesture, for example to treat
                    // it as a vertical scroll.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (draggingPage && width > 0) {
                    // Moving right raises the position toward the temperature page: with a width
                    // of 1000 px, starting at 0 and moving 300 px right gives 0.3. The result is
                    // clamped to 0..1.
                    pagePosition = (touchStartPosition + deltaX / width).coerceIn(0f, 1f)
                    postInvalidateOnAnimation()
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                // The release is judged on the total movement since touch-down, independently of
                // draggingPage, so a fast flick still switches pages.
                if (abs(deltaX) >= swipeDistance &&
                    abs(deltaX) > abs(deltaY) * 1.5f
                ) {
                    // A rightward swipe shows the temperature page and a leftward one the main
                    // page, whichever page is current.
                    showPage(deltaX > 0f)
                } else {
                    // A short or mostly vertical gesture counts as a tap: the pages animate back
                    // to the committed page and a click is reported.
                    showPage(temperaturesPage)
                    performClick()
                }
                draggingPage = false
                // Hands interception back to the parent for the next gesture.
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                draggingPage = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // A cancelled gesture keeps the committed page, animates back to it and is not
                // reported as a click.
                showPage(temperaturesPage)
                return true
            }
        }
        return true
    }

    @Suppress("RedundantOverride")
    override fun performClick(): Boolean {
        // The super result is ignored, so the click is always reported as handled.
        super.performClick()
        return true
    }

    private fun showPage(showTemperatures: Boolean) {
        val target = if (showTemperatures) 1f else 0f
        // Returns early only when both the committed page and the position already match. After an
        // interrupted animation the position differs, so the same page is animated again from
        // where it stopped.
        if (temperaturesPage == showTemperatures && pagePosition == target) return
        temperaturesPage = showTemperatures
        // The accessibility description follows the committed page, so it changes when the
        // animation starts, not when it ends.
        contentDescription = if (temperaturesPage) {
            tr(
                "MercedesOBD: temperaturas de motor y admisi\u00f3n, control de picado",
                "MercedesOBD: engine and intake temperatures, knock control",
            )
        } else {
            tr(
                "MercedesOBD: RPM, carga, inyecci\u00f3n, correcciones y mezcla",
                "MercedesOBD: RPM, load, injection, corrections and mixture",
            )
        }
        // Only one animator runs at a time, and the new one starts from the current position, so
        // the 280 ms duration applies even when the remaining distance is short.
        pageAnimator?.cancel()
        pageAnimator = ValueAnimator.ofFloat(pagePosition, target).apply {
            duration = 280L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Each animation frame writes the animated position and requests a redraw on the
                // next display frame.
                pagePosition = it.animatedValue as Float
                postInvalidateOnAnimation()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        pageAnimator?.cancel()
        pageAnimator = null
        // Without the animator the position is snapped to the committed page, so a reattached view
        // starts on a whole page.
        pagePosition = if (temperaturesPage) 1f else 0f
        super.onDetachedFromWindow()
    }

    /**
     * Formats with I18n.locale rather than the device default, so grouping and decimal separators
     * in patterns such as %,d and %.2f follow that locale.
     */
    private fun formatValue(pattern: String, vararg values: Any?): String =
        String.format(I18n.locale, pattern, *values)

    /**
     * Draws one line of text at (x, y) in the current design coordinates, shrinking it to fit the
     * width limit and then applying the text correction scale around the anchor.
     */
    private fun drawText(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int = muted,
        bold: Boolean = false,
        width: Float = Float.MAX_VALUE,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        // Clears the shader and style left by gradient drawing, since the shared Paint would
        // otherwise paint the text with the last shader.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) boldFont else regularFont
        paint.textAlign = align
        // The design-space width limit is adapted by the current text transform before it is
        // compared with the measured width.
        val maxWidth = textTransform.availableWidth(width)
        // Oversized text is scaled down proportionally instead of cut off: 34 px text measuring
        // 400 against a limit of 300 is drawn at 34 × 300 / 400 = 25.5 px.
        paint.textSize = if (paint.measureText(value) > maxWidth) {
            size * maxWidth / paint.measureText(value)
        } else {
            size
        }
        // Translating first makes the correction scale act around the anchor, so the alignment
        // point and baseline stay at (x, y).
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(textTransform.correctionX, textTransform.correctionY)
        canvas.drawText(value, 0f, 0f, paint)
        canvas.restore()
    }

    /**
     * Draws a filled rounded panel, its border, and a bold centred title 24 units below the top,
     * limited to the card width minus 24.
     */
    private fun drawCard(
        canvas: Canvas,
        bounds: RectF,
        title: String,
        color: Int,
        flash: Boolean = false,
        cornerRadius: Float = 12f,
    ) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        // In flash mode the fill turns dark red and the border red, but the title keeps the given
        // colour.
        paint.color = if (flash) Color.rgb(105, 8, 25) else Color.rgb(7, 14, 23)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f
        paint.color = if (flash) red else color
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        drawText(
            canvas,
            title,
            bounds.centerX(),
            bounds.top + 24f,
            12f,
            color,
            true,
            bounds.width() - 24f,
            Paint.Align.CENTER
        )
    }

    /** Calcola il colore finale del gradiente per ogni colore della palette. */
    private fun gradientPeak(color: Int): Int = when (color) {
        // Only the four listed palette colours get their own end colour. Any other colour, such as
        // red for a high duty value, takes the last branch.
        cyan -> Color.rgb(52, 135, 255)
        amber -> Color.rgb(255, 123, 36)
        green -> Color.rgb(2, 215, 250)
        purple -> Color.rgb(66, 232, 255)
        else -> Color.rgb(255, 117, 64)
    }

    /**
     * Draws a thin horizontal bar: a dark track over the full bounds, then a filled part whose
     * length is the given fraction of the width.
     */
    private fun drawMeter(canvas: Canvas, bounds: RectF, fraction: Double, color: Int) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(26, 37, 51)
        canvas.drawRoundRect(bounds, 2f, 2f, paint)
        // The gradient spans the whole track, not just the filled part, so a half-full bar shows
        // only the first half of the colour ramp.
        paint.shader = LinearGradient(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.top,
            color,
            gradientPeak(color),
            Shader.TileMode.CLAMP
        )
        // The fraction is clamped to 0..1, so negative values draw nothing and values over 1 stop
        // at the track end. For example, 0.5 on a 365-unit track fills 182.5 units.
        canvas.drawRect(
            bounds.left,
            bounds.top,
            bounds.left + bounds.width() * fraction.coerceIn(0.0, 1.0).toFloat(),
            bounds.bottom,
            paint
        )
        // Removing the shader keeps it out of later fills that only set a colour.
        paint.shader = null
    }

    /** Disegna la traccia recente senza usare librerie esterne. */
    private fun drawChart(
        canvas: Canvas,
        bounds: RectF,
        values: DoubleArray,
        ceiling: Double,
        color: Int
    ) {
        // Three grid lines at a quarter, half and three quarters of the height are drawn even when
        // there is no data.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.6f
        paint.color = Color.rgb(36, 49, 65)
        for (index in 1..3) {
            canvas.drawLine(
                bounds.left,
                bounds.top + bounds.height() * index / 4f,
                bounds.right,
                bounds.top + bounds.height() * index / 4f,
                paint
            )
        }
        // An empty trace stops after the grid.
        if (values.isEmpty()) return
        path.reset()
        // The fill outline starts at bottom-left, rises to the first value, runs through all
        // values and drops at bottom-right, so closing it encloses the area under the curve.
        path.moveTo(bounds.left, bounds.bottom)
        path.lineTo(bounds.left, chartY(bounds, ceiling, values.first()))
        // A single value becomes a flat line across the full width. More values are spread evenly
        // with the last at the right edge: 5 values over 100 units sit at x = 0, 25, 50, 75 and
        // 100.
        if (values.size == 1) path.lineTo(bounds.right, chartY(bounds, ceiling, values.first()))
        else for (index in 1 until values.size) {
            path.lineTo(
                bounds.left + bounds.width() * index / (values.size - 1),
                chartY(bounds, ceiling, values[index])
            )
        }
        path.lineTo(bounds.right, bounds.bottom)
        path.close()
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(
            0f,
            bounds.bottom,
            0f,
            bounds.top,
            color,
            gradientPeak(color),
            Shader.TileMode.CLAMP
        )
        // The area is drawn semi-transparent through the gradient shader, and alpha is restored to
        // full before the outline is stroked with the same gradient.
        paint.alpha = 130
        canvas.drawPath(path, paint)
        paint.alpha = 255
        // The path is rebuilt without the bottom edges so the stroked line follows the values
        // only.
        path.reset()
        path.moveTo(bounds.left, chartY(bounds, ceiling, values.first()))
        if (values.size == 1) path.lineTo(bounds.right, chartY(bounds, ceiling, values.first()))
        else for (index in 1 until values.size) {
            path.lineTo(
                bounds.left + bounds.width() * index / (values.size - 1),
                chartY(bounds, ceiling, values[index])
            )
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawPath(path, paint)
        paint.shader = null
    }

    /**
     * Maps a value to y with the ceiling raised to at least 1 and the ratio clamped to 0..1. For
     * example, bottom 586, height 76, value 1.5 and ceiling 3 give 586 − 38 = 548, and negative
     * values sit on the bottom edge.
     */
    private fun chartY(bounds: RectF, ceiling: Double, v: Double) =
        bounds.bottom - bounds.height() * (v / ceiling.coerceAtLeast(1.0)).coerceIn(0.0, 1.0).toFloat()

    /** Disegna una tessera di telemetria principale completa di barra e grafico. */
    private fun drawMetric(
        canvas: Canvas,
        bounds: RectF,
        title: String,
        value: String,
        detail: String,
        trace: DoubleArray,
        ceiling: Double,
        fraction: Double,
        color: Int,
    ) {
        // Fixed offsets from the card top: title, large value at +72, detail at +100, meter from
        // +113 to +119, then the chart from +132 to 12 above the bottom.
        drawCard(canvas, bounds, title, color)
        drawText(canvas, value, bounds.centerX(), bounds.top + 72f, 34f, color, true, bounds.width() - 24f, Paint.Align.CENTER)
        drawText(canvas, detail, bounds.centerX(), bounds.top + 100f, 13f, muted, width = bounds.width() - 20f, align = Paint.Align.CENTER)
        drawMeter(canvas, RectF(bounds.left + 12f, bounds.top + 113f, bounds.right - 12f, bounds.top + 119f), fraction, color)
        drawChart(canvas, RectF(bounds.left + 12f, bounds.top + 132f, bounds.right - 12f, bounds.bottom - 12f), trace, ceiling, color)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until the view has a size.
        if (width <= 0 || height <= 0) return
        val layout = DashboardLayout(width.toFloat(), height.toFloat(), menuSizePx)
        canvasScaleX = layout.scaleX
        canvasScaleY = layout.contentScaleY
        // The smaller axis scale becomes the uniform text scale, which drawTemperatureGauge also
        // uses for its dial.
        textScale = min(canvasScaleX, canvasScaleY)
        textTransform = CanvasTextTransform(canvasScaleX, canvasScaleY, textScale)
        canvas.drawColor(Color.rgb(3, 6, 12))
        // One snapshot per frame keeps both pages and the footer drawing from the same data.
        val display = model.snapshot(760)
        val currentTime = monoMs()
        val sample = display.sample
        // Values are shown only for a present, non-failed sample at most SAMPLE_MAX_AGE_MS old;
        // otherwise the drawers fall back to dashes. The !! uses further down rely on valid
        // implying a non-null sample.
        val valid = sample != null && !display.failed && currentTime - sample.at <= SAMPLE_MAX_AGE_MS
        canvas.save()
        canvas.clipRect(0f, 0f, width.toFloat(), layout.contentHeight)
        canvas.scale(canvasScaleX, canvasScaleY)
        // Both pages are drawn only while pagePosition lies strictly between 0 and 1. At 0.3 the
        // main page is shifted right by 0.3 of the design width, and the temperature page sits 0.7
        // of the width to its left.
        if (pagePosition < 1f) {
            drawPage(canvas, false, pagePosition * DashboardLayout.WIDTH, display, sample, valid, currentTime)
        }
        if (pagePosition > 0f) {
            drawPage(canvas, true, (pagePosition - 1f) * DashboardLayout.WIDTH, display, sample, valid, currentTime)
        }
        canvas.restore()
        canvas.save()
        canvas.translate(0f, layout.contentHeight)
        // The footer gets its own vertical scale from its pixel height, and the text transform is
        // rebuilt to match. These values stay until the next frame recomputes them.
        canvasScaleY = layout.footerHeight / DashboardLayout.FOOTER_HEIGHT
        textTransform = CanvasTextTransform(canvasScaleX, canvasScaleY, textScale)
        canvas.scale(canvasScaleX, canvasScaleY)
        drawFooter(canvas, display, sample, valid, layout)
        canvas.restore()
        // The dots are drawn after restore, in plain pixels near the top of the view.
        drawPageIndicator(canvas)
    }

    private fun drawPage(
        canvas: Canvas,
        showTemperatures: Boolean,
        offset: Float,
        display: Display,
        sample: Sample?,
        valid: Boolean,
        currentTime: Long,
    ) {
        canvas.save()
        canvas.translate(offset, 0f)
        // The clip keeps the page being shifted from drawing over its neighbour during a
        // transition.
        canvas.clipRect(0f, 0f, DashboardLayout.WIDTH, DashboardLayout.CONTENT_HEIGHT)
        if (showTemperatures) {
            drawTemperaturePage(canvas, display, sample, valid, currentTime)
        } else {
            drawMetrics(canvas, display, sample, valid)
            drawKnock(canvas, display, sample, valid, currentTime)
            drawMixture(canvas, sample, valid)
            drawTemperaturesAndAdvance(canvas, sample, valid)
        }
        canvas.restore()
    }

    private fun drawPageIndicator(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val radius = 3f * density
        val gap = 14f * density
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = muted
        // Dot brightness follows pagePosition: at 0 the left dot has alpha 70 and the right 180,
        // at 1 the reverse, and half-way both are 125.
        paint.alpha = (70 + 110 * pagePosition).toInt()
        canvas.drawCircle(width / 2f - gap / 2f, 7f * density, radius, paint)
        paint.alpha = (70 + 110 * (1f - pagePosition)).toInt()
        canvas.drawCircle(width / 2f + gap / 2f, 7f * density, radius, paint)
        paint.alpha = 255
    }

    /** Disegna le tre tessere superiori: regime, carico e duty di iniezione. */
    private fun drawMetrics(
        canvas: Canvas,
        display: Display,
        sample: Sample?,
        valid: Boolean,
    ) {
        // Without a valid sample every value is zero, which empties the meters, while the charts
        // still show the snapshot history.
        val rpm = if (valid) sample!!.rpm else 0
        val load = if (valid) sample!!.load else 0
        val duty = if (valid) sample!!.duty else 0.0
        // The RPM meter fraction is rpm / 6500, so 3,250 rpm fills half the bar.
        drawMetric(
            canvas,
            RectF(8f, 8f, 397f, 264f),
            tr("RÉGIMEN", "ENGINE SPEED"),
            if (valid) formatValue("%,d rpm", rpm) else "—",
            tr("0–6.500 rpm", "0–6,500 rpm"),
            display.rpm,
            6500.0,
            rpm / 6500.0,
            cyan,
        )
        drawMetric(
            canvas,
            RectF(405f, 8f, 794f, 264f),
            tr("CARGA INTERNA", "INTERNAL LOAD"),
            if (valid) load.toString() else "—",
            if (valid) {
                // Throttle is shown as a percentage of 255: a raw 128 reads 50.2 %.
                formatValue(
                    tr("Mariposa %.1f %%", "Throttle %.1f %%"),
                    sample!!.throttle * 100.0 / 255,
                )
            } else {
                tr("Mariposa —", "Throttle —")
            },
            display.load,
            255.0,
            load / 255.0,
            amber,
        )
        // Duty colour: red above 100, amber from 90 up to 100, green otherwise.
        val dutyColor = when {
            duty > 100f -> red
            duty >= 90f -> amber
            else -> green
        }
        // The duty chart ceiling is at least 100 but grows to the highest value in the trace, so
        // peaks above 100 stay visible. The meter still stops at 100 %.
        drawMetric(
            canvas,
            RectF(802f, 8f, 1192f, 264f),
            tr("INYECCIÓN / DUTY EST.", "INJECTION / EST. DUTY"),
            if (valid) formatValue("~%.1f %%", duty) else "—",
            if (valid) {
                formatValue("~%.2f ms · %d raw", sample!!.injectionMs, sample.injection)
            } else {
                tr("F746 sin lectura actual", "No current F746 reading")
            },
            display.duty,
            max(100.0, display.duty.maxOrNull() ?: 100.0),
            duty / 100f,
            dutyColor,
        )
    }

    /** Disegna la seconda pagina: temperature motore e aspirazione più il controllo del battito. */
    private fun drawTemperaturePage(
        canvas: Canvas,
        display: Display,
        sample: Sample?,
        valid: Boolean,
        currentTime: Long,
    ) {
        // Temperatures are the raw values minus 40, so a raw 130 shows 90 °C. Without a valid
        // sample null is passed and the gauge shows a dash.
        drawTemperatureGauge(
            canvas,
            RectF(8f, 8f, 596f, 405f),
            tr("TEMPERATURA MOTOR", "ENGINE TEMPERATURE"),
            if (valid) sample!!.coolant - 40 else null,
            TemperatureAlerts.MOTOR_LIMIT,
            140,
            green,
            currentTime,
        )
        drawTemperatureGauge(
            canvas,
            RectF(604f, 8f, 1192f, 405f),
            tr("TEMPERATURA ADMISIÓN", "INTAKE TEMPERATURE"),
            if (valid) sample!!.iat - 40 else null,
            TemperatureAlerts.INTAKE_LIMIT,
            100,
            cyan,
            currentTime,
        )
        // The knock panel is reused in a wider, shorter layout along the bottom.
        drawKnock(canvas, display, sample, valid, currentTime, compactLayout = true)
    }

    /** Disegna un termometro circolare con soglia dedicata alla temperatura. */
    private fun drawTemperatureGauge(
        canvas: Canvas,
        bounds: RectF,
        title: String,
        temperature: Int?,
        limit: Int,
        maximum: Int,
        color: Int,
        currentTime: Long,
    ) {
        // High means strictly above the limit. The flash toggles every 250 ms and is on while
        // currentTime / 250 is even.
        val high = temperature != null && temperature > limit
        val flash = high && flashEnabled && (currentTime / 250L) % 2L == 0L
        val accent = if (high) red else color
        drawCard(canvas, bounds, title, accent, flash, cornerRadius = 24f)

        val centerX = bounds.centerX()
        val centerY = bounds.top + 208f
        // Il quadrante usa la scala uniforme del testo, così non viene deformato dalla scala della tessera.
        canvas.save()
        // Scaling about the dial centre by textScale / canvasScale cancels the card's unequal axis
        // scaling. With scales 1.2 × 0.9 and textScale 0.9, the local factors are 0.75 and 1.0,
        // giving 0.9 on both axes.
        canvas.scale(textScale / canvasScaleX, textScale / canvasScaleY, centerX, centerY)
        val cardTextTransform = textTransform
        // The text transform is swapped for the uniform one while drawing inside the dial, and
        // restored before canvas.restore.
        textTransform = CanvasTextTransform(textScale, textScale, textScale)
        val gaugeBounds = RectF(centerX - 148f, bounds.top + 60f, centerX + 148f, bounds.top + 356f)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 16f
        // The cap is saved and restored because the Paint is shared with every other drawer.
        val previousCap = paint.strokeCap
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.rgb(36, 49, 65)
        // The track starts at 135° and sweeps 270°, leaving the gap at the bottom.
        canvas.drawArc(gaugeBounds, 135f, 270f, false, paint)

        paint.color = red
        paint.strokeWidth = 5f
        // The red band runs from the limit to the maximum: a limit of 110 on a 140 scale begins
        // 212.1° into the sweep.
        val limitAngle = limit * 270f / maximum
        canvas.drawArc(gaugeBounds, limitAngle + 135f, 270f - limitAngle, false, paint)

        if (temperature != null) {
            // Negative temperatures draw no value arc, and values above the maximum fill the whole
            // sweep.
            val fraction = (temperature.toFloat() / maximum).coerceIn(0f, 1f)
            paint.strokeWidth = 16f
            paint.color = accent
            canvas.drawArc(gaugeBounds, 135f, 270f * fraction, false, paint)
        }
        paint.strokeCap = previousCap

        drawText(
            canvas,
            temperature?.toString() ?: "—",
            centerX,
            bounds.top + 230f,
            76f,
            accent,
            true,
            bounds.width() - 40f,
            Paint.Align.CENTER,
        )
        drawText(canvas, "0", centerX - 116f, bounds.top + 342f, 16f, muted, width = 65f, align = Paint.Align.CENTER)
        drawText(canvas, "$maximum °C", centerX + 116f, bounds.top + 342f, 16f, muted, width = 90f, align = Paint.Align.CENTER)
        textTransform = cardTextTransform
        canvas.restore()

        // The note lies outside the dial scaling, so it uses the card's text transform; it is bold
        // only when high.
        val note = when {
            temperature == null -> tr("Sin datos actuales", "No current data")
            high -> tr("TEMPERATURA ALTA · > $limit °C", "HIGH TEMPERATURE · > $limit °C")
            else -> tr("Aviso por encima de $limit °C", "Alert above $limit °C")
        }
        drawText(canvas, note, centerX, bounds.bottom - 16f, 16f, accent, high, bounds.width() - 32f, Paint.Align.CENTER)
    }

    /** Disegna ritardo, correzioni per canale, conteggio e storico knock. */
    private fun drawKnock(
        canvas: Canvas,
        display: Display,
        sample: Sample?,
        valid: Boolean,
        currentTime: Long,
        compactLayout: Boolean = false,
    ) {
        // The knock card blinks on the same 250 ms rhythm, but only while currentTime is before
        // display.alertUntil.
        val knockFlash = flashEnabled && currentTime < display.alertUntil && (currentTime / 250L) % 2L == 0L
        // compactLayout selects the full-width card of the temperature page; otherwise the card
        // fills the lower left of the main page.
        val knockBounds = if (compactLayout) RectF(8f, 417f, 1192f, 621f) else RectF(8f, 272f, 795f, 621f)
        val centerX = knockBounds.centerX()
        val knockValueY = if (compactLayout) 470f else 339f
        val knockChannelY = if (compactLayout) 497f else 377f
        drawCard(
            canvas,
            knockBounds,
            tr("CONTROL DE PICADO", "KNOCK CONTROL"),
            purple,
            knockFlash,
        )
        drawText(
            canvas,
            if (valid) formatValue(tr("Retardo %.2f°", "Retard %.2f°"), sample!!.retard) else tr("Retardo —", "Retard —"),
            centerX,
            knockValueY,
            if (compactLayout) 23f else 27f,
            purple,
            true,
            560f,
            Paint.Align.CENTER,
        )
        // The counter badge appears only for a positive count and is zero-padded to four digits,
        // so 7 shows as 0007.
        if (display.count > 0) {
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = red
            canvas.drawRoundRect(RectF(knockBounds.right - 122f, knockValueY - 32f, knockBounds.right - 13f, knockValueY + 13f), 4f, 4f, paint)
            drawText(canvas, "%04d".format(display.count), knockBounds.right - 67f, knockValueY, 29f, red, true, 95f, Paint.Align.CENTER)
        }
        // Each correction is multiplied by 0.75 and labelled C1, C2, … in order. Without a valid
        // sample, four placeholder channels are shown.
        val correctionText = if (valid) {
            sample!!.corrections.mapIndexed { index, value ->
                formatValue("C%d  %.2f°", index + 1, value * 0.75)
            }.joinToString("       ")
        } else "C1 —       C2 —       C3 —       C4 —"
        drawText(
            canvas,
            correctionText,
            centerX,
            knockChannelY,
            15f,
            muted,
            width = knockBounds.width() - 40f,
            align = Paint.Align.CENTER
        )

        // The trend starts at x = 20 in both layouts and always ends at y = 586.
        val knockTrend = RectF(
            20f,
            if (compactLayout) 510f else 392f,
            knockBounds.right - 12f,
            586f,
        )
        // The ceiling is at least 3, raised to the largest knock value in the trace.
        drawChart(
            canvas,
            knockTrend,
            display.knock,
            max(3.0, display.knock.maxOrNull() ?: 3.0),
            purple,
        )
        // Elapsed time is clamped at 0 and shown in seconds, so 2,500 ms reads 2.5 s. With no
        // recorded alert an empty line is drawn.
        drawText(
            canvas,
            if (display.lastAlertAt != null) formatValue(
                tr(
                    "Último aviso hace %.1f s · Aumento en canal(es): %s",
                    "Last alert %.1f s ago · Increase in channel(s): %s",
                ),
                max(0L, currentTime - display.lastAlertAt) / 1000.0,
                display.lastAlertChannels.joinToString(","),
            ) else "",
            centerX,
            607f,
            12f,
            muted,
            width = knockBounds.width() - 40f,
            align = Paint.Align.CENTER
        )
    }

    /** Mostra carburazione a breve/lungo termine e sensori secondari. */
    private fun drawMixture(canvas: Canvas, sample: Sample?, valid: Boolean) {
        drawCard(canvas, RectF(803f, 272f, 1192f, 435f), tr("MEZCLA", "MIXTURE"), green)
        // Both trims pass through Decoder.trim and are printed with an explicit sign.
        drawMixtureRow(
            canvas,
            "STFT / LTFT",
            if (valid) formatValue(
                "%+.2f / %+.2f %%",
                Decoder.trim(sample!!.stft),
                Decoder.trim(sample.ltft),
            ) else "—",
            325f
        )
        // A raw airflow of exactly 255 is prefixed with ≥ and any other value with ~, before
        // scaling by Decoder.MAF_SCALE.
        drawMixtureRow(
            canvas,
            tr("Caudalímetro", "Airflow"),
            if (valid) formatValue(
                "%s%.1f g/s",
                if (sample!!.maf == 255) "≥" else "~",
                sample.maf * Decoder.MAF_SCALE,
            ) else "—",
            365f,
            cyan
        )
        // The rich or lean word depends on the raw value being above 9302, separately from the
        // decoded voltage.
        drawMixtureRow(
            canvas,
            tr("Sonda λ", "O₂ sensor"),
            if (valid) formatValue(
                "%.3f V · %s",
                Decoder.oxygen(sample!!.oxygen),
                tr(if (sample.oxygen > 9302) "rico" else "pobre", if (sample.oxygen > 9302) "rich" else "lean"),
            ) else "—",
            405f,
            amber
        )
    }

    /**
     * The label is left-aligned at x = 816 in the default muted colour, and the value is
     * right-aligned at x = 1179; each has its own width limit.
     */
    private fun drawMixtureRow(
        canvas: Canvas,
        label: String,
        value: String,
        y: Float,
        color: Int = green
    ) {
        drawText(canvas, label, 816f, y, 14f, width = 145f)
        drawText(
            canvas,
            value,
            1179f,
            y,
            15f,
            color,
            true,
            width = 215f,
            align = Paint.Align.RIGHT
        )
    }

    /** Raggruppa temperature e distribuzione dell'avanzamento all'estremità destra. */
    private fun drawTemperaturesAndAdvance(canvas: Canvas, sample: Sample?, valid: Boolean) {
        // Intake and coolant use the same minus-40 offset as the temperature page.
        drawCard(canvas, RectF(803f, 443f, 1192f, 514f), tr("TEMPERATURAS", "TEMPERATURES"), amber)
        drawText(
            canvas,
            if (valid) tr(
                "Admisión ${sample!!.iat - 40} °C     Refrigerante ${sample.coolant - 40} °C",
                "Intake ${sample.iat - 40} °C     Coolant ${sample.coolant - 40} °C",
            ) else tr("Admisión —     Refrigerante —", "Intake —     Coolant —"),
            997f,
            496f,
            16f,
            amber,
            true,
            365f,
            Paint.Align.CENTER
        )
        drawCard(canvas, RectF(803f, 522f, 1192f, 621f), tr("AVANCE DE ENCENDIDO", "IGNITION ADVANCE"), cyan)
        // Advance is decoded only for a valid sample, and null drives the dash, an empty meter and
        // the no-reading state.
        val advance = if (valid) Decoder.advance(sample!!.advance) else null
        drawText(
            canvas,
            advance?.let { formatValue("%+.1f°", it) } ?: "—",
            997f, 576f, 29f, cyan, true, 360f, Paint.Align.CENTER
        )
        // The meter shows magnitude on a 40° scale regardless of sign, so −10° fills a quarter.
        drawMeter(canvas, RectF(815f, 584f, 1180f, 590f), (advance?.absoluteValue ?: 0.0) / 40.0, cyan)
        // The sign chooses the label: negative reads before TDC, positive after TDC, and exactly
        // zero at TDC.
        val state = when {
            advance == null -> tr("Sin lectura", "No reading")
            advance < 0 -> tr("Antes del PMS", "Before TDC")
            advance > 0 -> tr("Después del PMS", "After TDC")
            else -> tr("En el PMS", "At TDC")
        }
        drawText(canvas, state, 997f, 610f, 12f, width = 360f, align = Paint.Align.CENTER)
    }

    /** Disegna la riga di prestazioni e la riga di stato nel piè di pagina. */
    private fun drawFooter(
        canvas: Canvas,
        display: Display,
        sample: Sample?,
        valid: Boolean,
        layout: DashboardLayout,
    ) {
        // The footer is drawn in its own design coordinates, with text centred at half the footer
        // text width plus 8.
        val footerWidth = layout.footerTextWidth
        val centerX = footerWidth / 2 + 8f
        val voltage = if (valid) formatValue("~%.2f V", sample!!.voltage * Decoder.VOLT_SCALE) else "— V"
        // The software part is left out entirely when the identification status is "demo", and a
        // missing software name gets a fallback word.
        val software = if (display.ecuIdentificationStatus == "demo") "" else
            tr(" · SW ${display.ecuSoftware ?: "no identificada"}", " · SW ${display.ecuSoftware ?: "unidentified"}")
        val performance = tr("${sample?.cycleMs ?: "—"} ms/ciclo · ECU $voltage$software", "${sample?.cycleMs ?: "—"} ms/cycle · ECU $voltage$software") +
            " · ${I18n.mode(display.mode)} ${I18n.profile(display.profile)}"
        drawText(canvas, performance, centerX, 26f, 13f, muted, width = footerWidth, align = Paint.Align.CENTER)

        val page = if (temperaturesPage) {
            tr("Desliza →: panel principal · ", "Swipe →: main dashboard · ")
        } else {
            tr("Desliza ←: temperaturas · ", "Swipe ←: temperatures · ")
        }
        // Carriage returns and line feeds become spaces and the status is cut to 180 characters,
        // since drawText draws a single line.
        val status = display.status.replace('\r', ' ').replace('\n', ' ').take(180)
        // The colour shows data freshness: green with a valid sample, amber otherwise.
        drawText(
            canvas,
            page + status,
            centerX,
            49f,
            13f,
            if (valid) green else amber,
            width = footerWidth,
            align = Paint.Align.CENTER
        )
    }

    /**
     * Samples older than this many milliseconds count as missing in onDraw's validity check.
     */
    private companion object { const val SAMPLE_MAX_AGE_MS = 2_000L }
}
