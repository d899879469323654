/*
 * Shows an image with the area outside a crop window shaded, and lets a drag move the window's
 * edges. The window is held in the four Anchor values. setImageDrawable resets them to the whole
 * image, onTouchEvent changes them, onDraw maps them into view coordinates and croppedImage cuts
 * them out. Because Anchor is an enum, every CropImageView and every other reader of Anchor shares
 * the same four values. Touch points are converted through the inverse of imageMatrix, so all edge
 * arithmetic happens in image pixels.
 */
package com.cylerex.camera.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import app.core.translate.cropper.view.window.edge.Anchor
import app.util.GraphicsUtils

/**
 * An image view with a crop window over its image. The window's edges are the Anchor values, in
 * the pixels of the shown image; a user moves them by dragging an edge (or a corner, for two).
 * A new image sets the window to the whole image.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val density = context.resources.displayMetrics.density
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    private val shadePaint = Paint().apply { color = 0x88000000.toInt() }
    /**
     * The edges caught by the current drag: at most one of LEFT and RIGHT and one of TOP and
     * BOTTOM, so a drag at a corner moves two edges.
     */
    private val dragged = mutableSetOf<Anchor>()

    /** The part of the shown image inside the window, as a new bitmap; null without an image. */
    val croppedImage: Bitmap?
        get() {
            val bitmap = drawable?.toBitmap() ?: return null
            // Each edge is clamped into the bitmap and the crop is kept at least 1x1. Example: on
            // a 320x200 bitmap, LEFT -5 and RIGHT 400 cut from x 0 to 320.
            val left = Anchor.LEFT.value.toInt().coerceIn(0, bitmap.width - 1)
            val top = Anchor.TOP.value.toInt().coerceIn(0, bitmap.height - 1)
            val right = Anchor.RIGHT.value.toInt().coerceIn(left + 1, bitmap.width)
            val bottom = Anchor.BOTTOM.value.toInt().coerceIn(top + 1, bitmap.height)
            return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
        }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        Anchor.LEFT.value = 0f
        Anchor.TOP.value = 0f
        // A null drawable, or one with no intrinsic size (-1), gives 0.
        Anchor.RIGHT.value = (drawable?.intrinsicWidth ?: 0).coerceAtLeast(0).toFloat()
        Anchor.BOTTOM.value = (drawable?.intrinsicHeight ?: 0).coerceAtLeast(0).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawable == null) return
        val window = RectF(Anchor.LEFT.value, Anchor.TOP.value, Anchor.RIGHT.value, Anchor.BOTTOM.value)
        // imageMatrix maps image pixels into the content area; the padding offset is added
        // afterwards, as the image itself is drawn.
        imageMatrix.mapRect(window)
        window.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        val w = width.toFloat()
        val h = height.toFloat()
        // Four rectangles shade the areas above, below, left and right of the window, leaving the
        // window clear; its outline is then stroked.
        canvas.drawRect(0f, 0f, w, window.top, shadePaint)
        canvas.drawRect(0f, window.bottom, w, h, shadePaint)
        canvas.drawRect(0f, window.top, window.left, window.bottom, shadePaint)
        canvas.drawRect(window.right, window.top, w, window.bottom, shadePaint)
        canvas.drawRect(window, edgePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val drawable = drawable
        // When the view is disabled or has no image, the touch is not consumed.
        if (!isEnabled || drawable == null) return false
        // Touch point in the image's pixels
        val toImage = Matrix()
        // Padding is removed first, because imageMatrix works inside the content area; the inverse
        // then maps the touch point to image pixels.
        imageMatrix.invert(toImage)
        val point = floatArrayOf(event.x - paddingLeft, event.y - paddingTop)
        toImage.mapPoints(point)
        val x = point[0]
        val y = point[1]
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The 24 dp grab distance in image pixels. Example: at density 2 with the image
                // shown at half size, 48 view pixels become 96 image pixels.
                val tolerance = toImage.mapRadius(TOUCH_TOLERANCE_DP * density)
                val left = Anchor.LEFT.value
                val top = Anchor.TOP.value
                val right = Anchor.RIGHT.value
                val bottom = Anchor.BOTTOM.value
                dragged.clear()
                // LEFT is tried before RIGHT and TOP before BOTTOM, so when a narrow window puts
                // both edges within reach, the first edge of each pair wins.
                if (GraphicsUtils.hitTestVertical(x, y, left, top - tolerance, bottom + tolerance, tolerance)) dragged += Anchor.LEFT
                else if (GraphicsUtils.hitTestVertical(x, y, right, top - tolerance, bottom + tolerance, tolerance)) dragged += Anchor.RIGHT
                if (GraphicsUtils.hitTestHorizontal(x, y, left - tolerance, right + tolerance, top, tolerance)) dragged += Anchor.TOP
                else if (GraphicsUtils.hitTestHorizontal(x, y, left - tolerance, right + tolerance, bottom, tolerance)) dragged += Anchor.BOTTOM
                // When no edge is near the touch, the gesture is not consumed and passes on.
                if (dragged.isEmpty()) return false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // The smallest window side is 32 dp in image pixels, capped at half the image's
                // shorter side. Example: on a 40x200 image where 32 dp maps to 64 px, the minimum
                // is 20.
                val minSize = minOf(toImage.mapRadius(MIN_WINDOW_DP * density),
                    minOf(drawable.intrinsicWidth, drawable.intrinsicHeight) / 2f)
                for (edge in dragged) {
                    edge.value = when (edge) {
                        // Each edge stays inside the image and at least minSize from its opposite
                        // edge; an edge set earlier in this loop is already seen by the edges set
                        // after it.
                        Anchor.LEFT -> x.coerceIn(0f, Anchor.RIGHT.value - minSize)
                        Anchor.RIGHT -> x.coerceIn(Anchor.LEFT.value + minSize, drawable.intrinsicWidth.toFloat())
                        Anchor.TOP -> y.coerceIn(0f, Anchor.BOTTOM.value - minSize)
                        Anchor.BOTTOM -> y.coerceIn(Anchor.TOP.value + minSize, drawable.intrinsicHeight.toFloat())
                    }
                }
                invalidate()
            }
            // Lifting or cancelling ends the drag, and the next down chooses the edges afresh.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged.clear()
        }
        return true
    }

    companion object {
        private const val TOUCH_TOLERANCE_DP = 24f
        private const val MIN_WINDOW_DP = 32f
    }
}
