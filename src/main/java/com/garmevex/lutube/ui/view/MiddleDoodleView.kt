/*
 * Keeps the drawing in a bitmap the size of the view, and onDraw only copies that bitmap to the
 * screen. When the view is resized, a new bitmap is created and the old content is drawn into it.
 * A touch-down copies the shared paint for the new stroke, so colour or eraser changes made during
 * a stroke apply only from the next stroke on. Move events draw line segments from the last point,
 * and up or cancel end the stroke. Erasing uses the CLEAR mode, which makes bitmap pixels
 * transparent again rather than painting a colour.
 */
package com.garmevex.lutube.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.View

/**
 * A transparent drawing board. Finger strokes are drawn into an offscreen bitmap, each stroke with
 * the colour and width current when it starts. In eraser mode ([setDeletable] true) strokes clear
 * the bitmap instead.
 */
class MiddleDoodleView(context: Context?) : View(context) {

    private val density = resources.displayMetrics.density
    /**
     * Widths are in pixels scaled by density: at density 3, drawing is 12px wide and erasing 72px.
     */
    private val drawWidth = 4f * density
    private val eraseWidth = 24f * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
        // Round caps and joins make the single point drawn on touch-down show as a dot and keep
        // segment corners smooth.
        strokeWidth = drawWidth
    }
    private var strokePaint: Paint? = null
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    private var lastX = 0f
    private var lastY = 0f

    /** Sets the colour of the next strokes, e.g. "#FF0000". */
    fun setColorParse(hex: String) {
        // Color.parseColor throws IllegalArgumentException for a malformed string, and nothing
        // here catches it.
        paint.color = Color.parseColor(hex)
    }

    /** true: the next strokes erase; false: they draw again. */
    fun setDeletable(deletable: Boolean) {
        if (deletable) {
            // CLEAR ignores the paint colour and zeroes the bitmap pixels under the stroke.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            paint.strokeWidth = eraseWidth
        } else {
            paint.xfermode = null
            paint.strokeWidth = drawWidth
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size would make createBitmap throw, so the current bitmap is kept until a real
        // size arrives.
        if (w <= 0 || h <= 0) return
        val old = bitmap
        val created = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(created)
        if (old != null) {
            // Keep what was drawn before the resize.
            canvas.drawBitmap(old, 0f, 0f, null)
            // Shrinking crops the old drawing, and growing leaves the new area transparent.
            old.recycle()
        }
        bitmap = created
        bitmapCanvas = canvas
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A copy, so setter calls on paint cannot change the stroke in progress.
                val p = Paint(paint)
                strokePaint = p
                lastX = event.x
                lastY = event.y
                // Drawing a point lets a tap without movement leave a dot. Before the first size
                // change bitmapCanvas is null, and nothing is drawn.
                bitmapCanvas?.drawPoint(lastX, lastY, p)
            }
            MotionEvent.ACTION_MOVE -> {
                // Batched historical points are drawn too, so fast strokes keep their curve
                // instead of becoming coarse straight lines.
                for (i in 0 until event.historySize) lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                lineTo(event.x, event.y)
                // Clearing the stroke paint makes lineTo ignore any moves that arrive without a
                // new down.
                strokePaint = null
                // Reports each finished stroke as a click, so click listeners and accessibility
                // services see it.
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> strokePaint = null
            else -> return true
        }
        // Redraws the view from the updated bitmap.
        invalidate()
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun lineTo(x: Float, y: Float) {
        // With no stroke in progress, the point is ignored and lastX/lastY stay unchanged.
        val p = strokePaint ?: return
        bitmapCanvas?.drawLine(lastX, lastY, x, y, p)
        lastX = x
        lastY = y
    }
}
