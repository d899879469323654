/*
 * Loads a picture with a known red quarter through the fragment, drags two crop edges with
 * synthetic touches, then closes the crop. It checks both the Anchor values and the cropped
 * bitmap. The drag helper maps picture coordinates to window coordinates through the preview's
 * image matrix, so the test can give every position in picture pixels whatever scale the preview
 * applies.
 */
package com.photo.translation

import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import app.core.translate.cropper.view.window.edge.Anchor
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class CropTest : AppTest() {
    /** Drags, as a finger on the screen does, from one point of the shown image to another. */
    private fun CameraActivity.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // The points start in image pixels. mapPoints turns them, in place, into coordinates in
        // the ImageView's content area.
        val points = floatArrayOf(fromX, fromY, toX, toY)
        preview.imageMatrix.mapPoints(points)
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        // The image matrix maps into the area inside the padding, so window location plus padding
        // gives the offset to window coordinates.
        val dx = at[0] + preview.paddingLeft
        val dy = at[1] + preview.paddingTop
        val time = SystemClock.uptimeMillis()
        // Sends a down at the start, a move to the midpoint, a move to the end and an up there.
        // Every event carries the same time.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, points[0], points[1]),
                Triple(MotionEvent.ACTION_MOVE, (points[0] + points[2]) / 2, (points[1] + points[3]) / 2),
                Triple(MotionEvent.ACTION_MOVE, points[2], points[3]), Triple(MotionEvent.ACTION_UP, points[2], points[3]))) {
            dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + dx, y + dy, 0))
        }
    }

    @Test
    fun draggingTheRightAndBottomEdgesCropsThatPart() {
        // red top-left quarter, white elsewhere
        val picture = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 320) for (y in 0 until 200) picture.setRGB(x, y, if (x < 160 && y < 100) 0xFF0000 else 0xFFFFFF)
        val file = File(app.cacheDir, "quarters.png").also { ImageIO.write(picture, "png", it) }
        val activity = launch()
        assertEquals("Shoot", activity.text(R.id.btn_control))
        activity.fragment.setImageFromUri(Uri.fromFile(file))
        waitFor("the image") { activity.preview.drawable != null }
        // Anchor values are in picture pixels and start at the full 320 by 200 bounds.
        assertEquals(listOf(0f, 0f, 320f, 200f), Anchor.values().map { it.value })
        waitFor("the crop state") { activity.text(R.id.btn_control) == "Translate" }

        // Grabs the right edge 8 pixels inside it, at 312, and moves it to 160. Then it moves the
        // bottom edge from 200 to 100, which leaves exactly the red quarter.
        activity.drag(312f, 100f, 160f, 100f)
        activity.drag(80f, 200f, 80f, 100f)
        assertEquals(listOf(0f, 0f, 160f, 100f), Anchor.values().map { it.value })
        val cropped = activity.preview.croppedImage!!
        // 160 by 100 is the red area, where x is below 160 and y below 100, so both its first
        // pixel and its last pixel, (159, 99), are red.
        assertEquals(160 to 100, cropped.width to cropped.height)
        assertEquals(Color.RED, cropped.getPixel(0, 0))
        assertEquals(Color.RED, cropped.getPixel(159, 99))

        activity.click(R.id.iv_finish)
        assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
        assertEquals("Shoot", activity.text(R.id.btn_control))
    }
}
