/*
 * Covers the ways an image reaches the crop state other than a capture: a gallery pick, a share
 * intent and a screenshot path. It also covers closing a crop, a capture attempt while offline,
 * and the results of the language screens. Each test launches the camera activity and acts through
 * clicks, keys or simulated activity results. It then checks the fragment's status, the preview's
 * visibility, the logged events or the saved preferences. Closing a crop returns to the camera,
 * and a second close finishes the activity.
 */
package com.photo.translation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InputTest : AppTest() {
    /**
     * The image loads asynchronously, so the gallery crop counts as ready only when the status, a
     * loaded drawable and a visible preview all agree.
     */
    private fun CameraActivity.waitForGalleryCrop() = waitFor("the image") {
        fragment.currentStatus == CameraFragment.STATE_CROP_FROM_GALLERY && preview.drawable != null &&
            preview.visibility == View.VISIBLE
    }

    @Test
    fun aPickedImageShowsForCroppingAndACancelledPickChangesNothing() {
        val activity = launch()
        activity.click(R.id.iv_select_image)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // The click is logged as PT_gallery_click with no parameters.
        assertTrue(events.contains("PT_gallery_click" to null))
        // A cancelled pick with no data leaves the camera state in place and the preview gone.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
        assertEquals(View.GONE, activity.preview.visibility)
        activity.click(R.id.iv_select_image)
        val secondPick = shadowOf(activity).nextStartedActivityForResult.intent
        // The second pick returns a file Uri to a default image, which must show as 320 by 200 and
        // white.
        shadowOf(activity).receiveResult(secondPick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image())))
        activity.waitForGalleryCrop()
        val shown = activity.preview.drawable.toBitmap()
        assertEquals(320 to 200, shown.width to shown.height)
        assertEquals(Color.WHITE, shown.getPixel(5, 5))
        // While cropping, the gallery button is invisible, keeping its space, rather than gone.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.iv_select_image).visibility)
    }

    @Test
    fun aSharedImageOrAScreenshotOpensForCropping() {
        val file = image()
        // The share carries the file as an EXTRA_STREAM Uri. The screenshot route passes a plain
        // file path in the screenshot_path extra.
        val shared = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        val screenshot = Intent(Intent.ACTION_MAIN).putExtra("screenshot_path", file.path)
        for (intent in listOf(shared, screenshot)) {
            launch(intent).waitForGalleryCrop()
        }
    }

    @Test
    fun closeAndBackReturnACropToTheCameraAndThenFinish() {
        // No MIME type is set on this share, and the stream extra alone is expected to reach the
        // crop.
        val shared = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image()))
        for (close in listOf<CameraActivity.() -> Unit>({ click(R.id.iv_finish) },
                { press(KeyEvent.KEYCODE_BACK) })) {
            val activity = launch(shared)
            activity.waitForGalleryCrop()
            // The first close, by iv_finish or by Back, only leaves the crop and keeps the
            // activity running.
            activity.close()
            assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
            assertEquals(View.GONE, activity.preview.visibility)
            assertFalse(activity.isFinishing)
            activity.close()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun offlineTheCaptureButtonOnlyTellsSo() {
        val activity = launch()
        // With no active network, the capture button is expected to refuse.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.click(R.id.btn_control)
        // A short real wait before idle(), so work that ends off the main looper can still post
        // its result before the checks.
        Thread.sleep(100)
        idle()
        val message = app.getString(R.string.network_unavailable)
        // The message may sit in any TextView of the window, so the whole view tree is searched.
        assertTrue(allTexts(activity.window.decorView).contains(message))
        assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
        assertNull(activity.preview.drawable)
        // No capture took place, so no PT_camera_click event may be logged.
        assertTrue(events.none { it.first == "PT_camera_click" })
    }

    /**
     * Collects every TextView's text depth-first. TextView is matched before ViewGroup, and views
     * of any other kind add nothing.
     */
    private fun allTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun languageResultsSaveTheirTags() {
        val fragment = launch().fragment
        // onActivityResult is called directly, without opening the picker. Each tag is then saved
        // under its own key.
        fragment.onActivityResult(CameraFragment.REQUEST_CODE_SELECT_SOURCE_LANGUAGE, Activity.RESULT_OK,
            Intent().putExtra("languageTag", "fr"))
        fragment.onActivityResult(CameraFragment.REQUEST_CODE_SELECT_TARGET_LANGUAGE, Activity.RESULT_OK,
            Intent().putExtra("languageTag", "de"))
        assertEquals("fr", prefs().getString("key_source_lang", null))
        assertEquals("de", prefs().getString(CameraFragment.PREFER_KEY_TARGET_LANG, null))
    }
}
