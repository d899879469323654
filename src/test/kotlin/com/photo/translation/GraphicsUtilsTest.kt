/*
 * Pins the results of GraphicsUtils helpers with small fixed inputs under Robolectric, with no
 * activity launched. It covers motion formulas, edge hit tests, float buffer creation, resource
 * scoping, the step and scale factories, bitmap merging and camera preference storage. The merge
 * test sets LEFT and TOP on the shared Anchor entries, and mergeBitmaps reads them as the position
 * of the crop window.
 */
package com.photo.translation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import app.camera.engine.step.SequenceStep
import app.camera.engine.step.Step
import app.camera.transform.ScaleTween
import app.camera.transform.Source
import app.camera.transform.TransformAdapter
import app.core.translate.cropper.view.window.edge.Anchor
import app.render.core.Resource
import app.util.GraphicsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GraphicsUtilsTest {
    @Test
    fun motionFormulas() {
        assertEquals(6f, GraphicsUtils.startValueFor(1f, 10f, 3f, 2f))
        assertEquals(2f, GraphicsUtils.durationFor(0f, 6f, 5f, 2f))
        assertEquals(9f, GraphicsUtils.endValueFor(1f, 2f, 6f, 2f))
        assertEquals(4.5f, GraphicsUtils.timeFor(1f, 3f, 4f, 2f))
        // A zero last argument gives an infinite time, not an exception. With equal first two
        // arguments and a zero last one, the duration is NaN. Callers get these float values back
        // as they are.
        assertTrue(GraphicsUtils.timeFor(1f, 3f, 4f, 0f).isInfinite())
        assertTrue(GraphicsUtils.durationFor(1f, 1f, 4f, 0f).isNaN())
        // The points (1,1) and (4,5) form a 3-4-5 triangle.
        assertEquals(5f, GraphicsUtils.distance(1f, 1f, 4f, 5f))
    }

    @Test
    fun hitTestsExcludeTheEndsAndIncludeTheTolerance() {
        // x=5 lies strictly inside 0..10 and y=12 is 2 from the line at 10, exactly the tolerance,
        // so it hits. x=10 is an end and misses, and y=12.5 is 2.5 away and misses.
        assertTrue(GraphicsUtils.hitTestHorizontal(5f, 12f, 0f, 10f, 10f, 2f))
        assertFalse(GraphicsUtils.hitTestHorizontal(10f, 10f, 0f, 10f, 10f, 2f))
        assertFalse(GraphicsUtils.hitTestHorizontal(5f, 12.5f, 0f, 10f, 10f, 2f))
        // The roles swap here. x=8 is 2 from the line at 10 and y=5 lies inside 0..10, so it hits.
        // y=0 is an end and x=7.5 is 2.5 away, so both miss.
        assertTrue(GraphicsUtils.hitTestVertical(8f, 5f, 10f, 0f, 10f, 2f))
        assertFalse(GraphicsUtils.hitTestVertical(10f, 0f, 10f, 0f, 10f, 2f))
        assertFalse(GraphicsUtils.hitTestVertical(7.5f, 5f, 10f, 0f, 10f, 2f))
    }

    @Test
    fun buffersAreReadyToReadOrWrite() {
        val filled = GraphicsUtils.toFloatBuffer(1f, 2f, 3f)
        // A filled buffer is already rewound, with position 0 and limit at the element count,
        // ready to read. It is also direct.
        assertEquals(0 to 3, filled.position() to filled.limit())
        assertEquals(2f, filled.get(1))
        assertTrue(filled.isDirect)
        val empty = GraphicsUtils.createFloatBuffer(4)
        // An empty buffer has its whole capacity open for writing: position 0, limit 4, capacity
        // 4.
        assertEquals(listOf(0, 4, 4), listOf(empty.position(), empty.limit(), empty.capacity()))
    }

    @Test
    fun aResourceIsHeldForTheBlockOnly() {
        val calls = mutableListOf<String>()
        GraphicsUtils.withResource(object : Resource {
            override fun acquire() { calls += "acquire" }
            override fun release() { calls += "release" }
        }) { calls += "block" }
        // acquire runs before the block and release after it, each exactly once.
        assertEquals(listOf("acquire", "block", "release"), calls)
    }

    @Test
    fun factoriesKeepTheOrderAndReadTheSource() {
        val first = object : Step {}
        val second = object : Step {}
        // combineAll keeps the given order in the resulting SequenceStep.
        assertEquals(listOf(first, second), (GraphicsUtils.combineAll(first, second) as SequenceStep).steps)
        val scale = (GraphicsUtils.createScale(object : Source { override fun value() = 0.5f }, 2f) as TransformAdapter).tween
        // createScale wraps a ScaleTween in a TransformAdapter. The tween holds the Source's
        // value, 0.5, as its scale and the second argument, 2, as its factor.
        assertEquals(0.5f to 2f, (scale as ScaleTween).let { it.scale to it.scaleFactor })
    }

    @Test
    fun mergePaintsTheTranslationAtTheCropWindowOverTheMaskedImage() {
        val completed = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val translation = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Anchor entries are mutable shared values. LEFT=3 and TOP=1 place the 2 by 2 translation
        // at columns 3-4 and rows 1-2.
        Anchor.LEFT.value = 3f
        Anchor.TOP.value = 1f
        val merged = GraphicsUtils.mergeBitmaps(completed, translation, 0)
        assertEquals(listOf(6, 4), listOf(merged.width, merged.height))
        assertEquals(Color.RED, merged.getPixel(3, 1))
        assertEquals(Color.RED, merged.getPixel(4, 2))
        // (2,1) lies just left of the window and (5,3) lies past its bottom-right corner, so both
        // keep the white of the completed image.
        assertEquals(Color.WHITE, merged.getPixel(2, 1))
        assertEquals(Color.WHITE, merged.getPixel(5, 3))
        // The merge keeps the completed bitmap's size and its config.
        assertSame(completed.config, merged.config)
    }

    @Test
    fun preferencesAreSavedForTheCamera() {
        val context = RuntimeEnvironment.getApplication()
        // The value is stored in the prefer_camera preferences file under the given key.
        GraphicsUtils.saveCameraPreference(context, "key_source_lang", "de")
        assertEquals("de", context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).getString("key_source_lang", null))
    }
}
