/*
 * Stateless static helpers for camera rendering. Factories wrap tween objects into Transform
 * values or combine Step values. Linear arithmetic relates start, end, factor and velocity. Hit
 * tests and distance work on points, and buffer helpers give direct float buffers in native byte
 * order. Bitmaps are composited, and strings are written to the "prefer_camera" preferences. None
 * of them holds fields, so they can be called in any order.
 */
package app.util

import app.core.translate.cropper.view.window.edge.Anchor
import app.render.core.Resource
import app.camera.engine.step.SequenceStep
import app.camera.engine.step.Step
import app.camera.transform.BounceTween
import app.camera.transform.FadeTween
import app.camera.transform.IdentityTween
import app.camera.transform.LinearTween
import app.camera.transform.ParallelTween
import app.camera.transform.PulseTween
import app.camera.transform.ReverseTween
import app.camera.transform.ScaleTween
import app.camera.transform.SlideTween
import app.camera.transform.Source
import app.camera.transform.Transform
import app.camera.transform.TransformAdapter
import app.camera.transform.ZoomTween
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.sqrt

object GraphicsUtils {

    @JvmStatic
    fun combineAll(vararg steps: Step): Step {
        // asList wraps the vararg array without copying it, and zero arguments give an empty list.
        return SequenceStep(steps.asList())
    }

    @JvmStatic
    fun createReverse(number: Int): Transform {
        return TransformAdapter(ReverseTween(number))
    }

    @JvmStatic
    fun createBounce(number: Int): Transform {
        return TransformAdapter(BounceTween(number))
    }

    @JvmStatic
    fun createPulse(number: Int): Transform {
        return TransformAdapter(PulseTween(number))
    }

    @JvmStatic
    fun createSlide(number: Int): Transform {
        return TransformAdapter(SlideTween(number))
    }

    @JvmStatic
    fun createScale(scale: Source, scaleFactor: Float): Transform {
        // The source is read through value() once, here, when the tween is built.
        return TransformAdapter(ScaleTween(scale.value(), scaleFactor))
    }

    /**
     * IdentityTween and LinearTween are returned without TransformAdapter, so they are Transforms
     * themselves.
     */
    @JvmStatic
    fun createIdentity(): Transform {
        return IdentityTween()
    }

    @JvmStatic
    fun createLinear(): Transform {
        return LinearTween()
    }

    @JvmStatic
    fun createFade(number: Int): Transform {
        return TransformAdapter(FadeTween(number))
    }

    @JvmStatic
    fun createZoom(number: Int): Transform {
        return TransformAdapter(ZoomTween(number))
    }

    @JvmStatic
    fun createParallel(vararg steps: Transform): Transform {
        return ParallelTween(steps)
    }

    @JvmStatic
    fun startValueFor(start: Float, end: Float, factor: Float, velocity: Float): Float {
        // With start=0, end=10, factor=2 and velocity=3, this gives 10 - 3*(2-0) = 4.
        return end - velocity * (factor - start)
    }

    @JvmStatic
    fun durationFor(start: Float, end: Float, factor: Float, velocity: Float): Float {
        // With start=0, end=10, factor=5 and velocity=2, this gives 5 - 10/2 = 0. A zero velocity
        // yields an infinite or NaN float rather than an exception.
        return factor - (end - start) / velocity
    }

    @JvmStatic
    fun endValueFor(start: Float, end: Float, factor: Float, velocity: Float): Float {
        return start + velocity * (factor - end)
    }

    @JvmStatic
    fun timeFor(start: Float, end: Float, factor: Float, velocity: Float): Float {
        // With start=0, end=10, factor=5 and velocity=2, this gives 10 + 5/2 = 12.5.
        return end + (factor - start) / velocity
    }

    @JvmStatic
    fun hitTestHorizontal(x: Float, y: Float, minX: Float, maxX: Float, targetY: Float, tolerance: Float): Boolean {
        // The x bounds are strict, but the y tolerance is inclusive. For minX=0, maxX=10,
        // targetY=1 and tolerance=2, the point (5,3) hits, while (0,3) misses.
        return x > minX && x < maxX && Math.abs(y - targetY) <= tolerance
    }

    @JvmStatic
    fun hitTestVertical(x: Float, y: Float, targetX: Float, minY: Float, maxY: Float, tolerance: Float): Boolean {
        return Math.abs(x - targetX) <= tolerance && y > minY && y < maxY
    }

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        // Points (0,0) and (3,4) give sqrt(9+16) = 5.
        return sqrt(dx * dx + dy * dy)
    }

    @JvmStatic
    fun withResource(resource: Resource, block: () -> Unit) {
        resource.acquire()
        // release is reached only when block returns normally.
        block()
        resource.release()
    }

    @JvmStatic
    fun toFloatBuffer(vararg elements: Float): FloatBuffer {
        // Each float takes Float.SIZE_BYTES bytes, so three elements take 12 bytes. flip then sets
        // the limit to 3 and the position to 0, ready for reading.
        return ByteBuffer.allocateDirect(elements.size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(elements)
                .apply { flip() }
    }

    @JvmStatic
    fun createFloatBuffer(size: Int): FloatBuffer {
        return ByteBuffer.allocateDirect(size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply {
                    // The buffer is zero-filled, and its readable range spans all size floats from
                    // position 0.
                    this.limit(this.capacity()) }
    }

    @JvmStatic
    fun mergeBitmaps(completedBitmap: Bitmap, translationBitmap: Bitmap, color: Int): Bitmap {
        // The result matches the base bitmap's size and config. The color is drawn over the base,
        // and the translation bitmap goes on top at the Anchor offsets, clipped to these bounds.
        val resultBitmap = Bitmap.createBitmap(completedBitmap.width, completedBitmap.height,
                completedBitmap.config)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(completedBitmap, 0f, 0f, null)
        canvas.drawColor(color)
        canvas.drawBitmap(translationBitmap, Anchor.LEFT.value, Anchor.TOP.value, Paint())
        canvas.save()
        canvas.restore()
        return resultBitmap
    }

    @JvmStatic
    fun saveCameraPreference(context: Context, preferKey: String, value: String) {
        //创建SharedPreferences对象
        val preferences: SharedPreferences = context.getSharedPreferences(
                "prefer_camera", Context.MODE_PRIVATE)
        //获取编辑器
        val editor = preferences.edit()
        editor.putString(preferKey, value)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()
    }
}
