/*
 * Runs the launched camera screen under each translation engine and checks four behaviours. A
 * capture by the control button or the volume-down key reaches the crop state and shows a scene
 * image. The torch check box and a pause switch the device torch. A tap on the preview sets a
 * focus point, and a device without a camera gets an alert whose OK ends the activity. Each check
 * reads shared state right after the action that changes it: the fragment's current status, or the
 * torch and focus values held on CameraDevice.
 */
package com.photo.translation

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.toBitmap
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.CameraFragment
import device.CameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CameraTest : AppTest() {
    /**
     * Holds every engine value. The first two tests repeat their whole run for each one, setting
     * TranslationController.engine before each launch.
     */
    private val engines = TranslationController.Engine.values()

    @Test
    fun buttonAndVolumeDownShowTheSceneInTheCropState() {
        for (engine in engines) {
            TranslationController.engine = engine
            val activity = launch()
            val container = activity.findViewById<ViewGroup>(R.id.preview_container)
            // The container must hold exactly one child, because the focus test takes child 0 as
            // the preview it taps.
            assertEquals(1, container.childCount)
            // a white scene of the preview's size, which the crop view shows as it is
            System.setProperty("camera.scene", image(width = container.width, height = container.height).path)
            // Both ways of capturing run on the same activity. After each one, iv_finish must
            // bring the status back to STATE_CAMERA, so the second press starts from the camera
            // again.
            for (press in listOf({ activity.click(R.id.btn_control) },
                    { activity.press(KeyEvent.KEYCODE_VOLUME_DOWN) })) {
                press()
                // Capture completes asynchronously, so this polls until the status, a loaded
                // drawable and a visible preview all agree.
                waitFor("the picture with $engine") {
                    activity.fragment.currentStatus == CameraFragment.STATE_CROP_FROM_CAMERA &&
                        activity.preview.drawable != null && activity.preview.visibility == View.VISIBLE
                }
                val shown = activity.preview.drawable.toBitmap()
                // The whole scene is white and has the preview's size, so the centre pixel must be
                // white. The control button now reads Translate.
                assertEquals(Color.WHITE, shown.getPixel(shown.width / 2, shown.height / 2))
                assertEquals("Translate", activity.text(R.id.btn_control))
                activity.click(R.id.iv_finish)
                assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
            }
        }
    }

    @Test
    fun theTorchBoxFollowsTheTorchAndPauseTurnsItOff() {
        for (engine in engines) {
            TranslationController.engine = engine
            val activity = launch()
            val box = activity.findViewById<CheckBox>(R.id.torch_selector)
            activity.click(R.id.torch_selector)
            assertTrue(box.isChecked && CameraDevice.torchOn)
            activity.click(R.id.torch_selector)
            assertFalse(box.isChecked || CameraDevice.torchOn)
            // A third click turns the torch back on, so the pause below has something to turn off
            // for the check to mean anything.
            activity.click(R.id.torch_selector)
            controller.pause()
            // The engine in the message tells which of the looped runs failed.
            assertFalse("$engine", box.isChecked || CameraDevice.torchOn)
        }
    }

    @Test
    fun aTapOnTheCameraXPreviewFocusesThere() {
        val activity = launch()
        val preview = activity.findViewById<ViewGroup>(R.id.preview_container).getChildAt(0)
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        val x = at[0] + preview.width / 2f
        val y = at[1] + preview.height / 2f
        val time = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // ACTION_DOWN alone leaves focusPoint null, so focus is set only once the tap completes.
        assertEquals(null, CameraDevice.focusPoint)
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The tap lands at the centre of the preview, so the focus point is 0.5 to 0.5, a fraction
        // of the preview's width and height.
        assertEquals(0.5f to 0.5f, CameraDevice.focusPoint)
    }

    @Test
    fun withoutACameraTheAlertsOkFinishes() {
        // Robolectric's package manager is told there is no camera feature. The launch is then
        // expected to show the camera_unavailable alert.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        val activity = launch()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertEquals(app.getString(R.string.camera_unavailable), alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets queued main-looper work run before isFinishing is read.
        idle()
        assertTrue(activity.isFinishing)
    }
}
