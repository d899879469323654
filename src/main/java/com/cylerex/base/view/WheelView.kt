/*
 * Draws a list of items as a vertical wheel, with the centre item in black between two lines, and
 * turns it by touch. offset is the single scroll position. A drag moves it through moveTo, which
 * clamps it and updates centrePosition. On release, a Scroller either flings it or snaps it toward
 * a whole item, and the settler runnable feeds the scroller's positions into moveTo on each
 * animation frame until it stops; settle() then reports the new item. setData and
 * setSelectedItemPosition jump with no animation and never call the listener.
 */
package com.cylerex.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical wheel of strings. A drag or a fling turns it; when it settles on another item the
 * OnItemSelectedListener hears of it.
 */
class WheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnItemSelectedListener {
        fun onItemSelected(view: WheelView, data: Any?, index: Int)
    }

    private val density = context.resources.displayMetrics.density
    /**
     * Each item takes 40 dp; offsets, snap targets and the measured height are all multiples of
     * it.
     */
    private val itemHeight = 40 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 18 * density
    }
    private val scroller = Scroller(context)
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var data: List<Any?> = emptyList()
    private var listener: OnItemSelectedListener? = null
    private var vibratorEnabled = false

    /** The item the wheel rests on, which the listener last heard of. */
    private var selectedPosition = 0

    /** The item at the centre while the wheel turns. */
    private var centrePosition = 0

    /** Scroll offset in pixels: item i is at the centre at i * itemHeight. */
    private var offset = 0f
    private var lastY = 0f

    /**
     * Reposts itself for each animation frame while the scroller still moves; once it is done,
     * settle() decides whether the listener is told.
     */
    private val settler = object : Runnable {
        override fun run() {
            if (scroller.computeScrollOffset()) {
                moveTo(scroller.currY.toFloat())
                postOnAnimation(this)
            } else {
                settle()
            }
        }
    }

    fun setData(data: List<Any?>) {
        this.data = data
        // Re-clamps the current selection to the new list, so a shorter list moves it to the last
        // item.
        setSelectedItemPosition(selectedPosition)
        requestLayout()
    }

    /** Shows the item at index without telling the listener. */
    fun setSelectedItemPosition(index: Int) {
        scroller.forceFinished(true)
        // With an empty list this gives 0. Example: index 7 on a 5-item list gives 4, and offset
        // becomes 4 * itemHeight.
        selectedPosition = index.coerceIn(0, (data.size - 1).coerceAtLeast(0))
        centrePosition = selectedPosition
        offset = selectedPosition * itemHeight
        invalidate()
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    fun setVibratorEnable(enabled: Boolean) {
        vibratorEnabled = enabled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((itemHeight * VISIBLE_ITEMS).roundToInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val centreY = height / 2f
        val x = width / 2f
        // Half of ascent plus descent; subtracting it puts the text's vertical middle on y.
        val textOffset = (paint.descent() + paint.ascent()) / 2
        for (index in data.indices) {
            // The item whose i * itemHeight equals offset sits at centreY. Example: with
            // itemHeight 40 and offset 80, item 2 is at centreY and item 0 is 80 px above it.
            val y = centreY + index * itemHeight - offset
            // Items more than one item height beyond the top or bottom are not drawn.
            if (y < -itemHeight || y > height + itemHeight) continue
            paint.color = if (index == centrePosition) Color.BLACK else Color.GRAY
            canvas.drawText(data[index]?.toString() ?: "", x, y - textOffset, paint)
        }
        paint.color = Color.GRAY
        canvas.drawLine(0f, centreY - itemHeight / 2, width.toFloat(), centreY - itemHeight / 2, paint)
        canvas.drawLine(0f, centreY + itemHeight / 2, width.toFloat(), centreY + itemHeight / 2, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false with no data leaves the touch to other views.
        if (data.isEmpty()) return false
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch stops any fling or snap in progress, so the wheel holds where the finger
                // caught it.
                scroller.forceFinished(true)
                removeCallbacks(settler)
                lastY = event.y
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A finger moving up lowers event.y, which raises offset and brings later items to
                // the centre.
                moveTo(offset + lastY - event.y)
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val velocity = tracker.yVelocity
                // The velocity is read before the tracker is recycled; the next touch obtains a
                // new tracker.
                tracker.recycle()
                velocityTracker = null
                val start = offset.roundToInt()
                val max = ((data.size - 1) * itemHeight).roundToInt()
                if (abs(velocity) > minFlingVelocity) {
                    // The velocity is negated because a finger moving down (positive y velocity)
                    // lowers offset; the fling is bounded between the first and last item.
                    scroller.fling(0, start, 0, -velocity.roundToInt(), 0, 0, 0, max)
                    // The fling's end is moved to the nearest item so the wheel stops on one.
                    // Example: with itemHeight 40, finalY 130 gives 3.25, which rounds to item 3,
                    // so the fling ends at 120.
                    scroller.finalY = nearestItemOffset(scroller.finalY.toFloat())
                } else {
                    // A slow release scrolls to the nearest item over 200 ms.
                    scroller.startScroll(0, start, 0, nearestItemOffset(offset) - start, SNAP_DURATION)
                }
                postOnAnimation(settler)
            }
        }
        return true
    }

    private fun nearestItemOffset(offset: Float): Int =
        ((offset / itemHeight).roundToInt().coerceIn(0, data.size - 1) * itemHeight).roundToInt()

    private fun moveTo(newOffset: Float) {
        offset = newOffset.coerceIn(0f, (data.size - 1) * itemHeight)
        // Rounding makes the centre item change halfway between items. Example: with itemHeight
        // 40, offset 61 gives 1.525, so item 2 is at the centre.
        val position = (offset / itemHeight).roundToInt()
        if (position != centrePosition) {
            centrePosition = position
            // One short buzz each time the centre item changes, when vibration is enabled.
            if (vibratorEnabled) vibrate()
        }
        invalidate()
    }

    private fun settle() {
        // The listener hears only when the resting item differs from the last one reported;
        // turning the wheel back to the same item calls nothing.
        if (centrePosition != selectedPosition) {
            selectedPosition = centrePosition
            listener?.onItemSelected(this, data[selectedPosition], selectedPosition)
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // API 26 and later use VibrationEffect; older versions use the deprecated millisecond
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(VIBRATE_MILLIS)
        }
    }

    companion object {
        private const val VISIBLE_ITEMS = 5
        private const val SNAP_DURATION = 200
        private const val VIBRATE_MILLIS = 10L
    }
}
