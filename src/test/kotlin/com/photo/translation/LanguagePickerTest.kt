/*
 * Drives the bottom-sheet language picker with synthetic swipes on its two wheels, and checks the
 * saved tags, shown names, vibration and logged events. It also tests the swap button. Preferences
 * seeded before launch decide the first labels. A wheel writes its tag to the preferences once it
 * settles, before submit, and submit closes the sheet and refreshes the labels.
 */
package com.photo.translation

import android.content.Context
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import com.cylerex.base.view.WheelView
import com.cylerex.camera.translate.photo.CameraFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class LanguagePickerTest : AppTest() {
    /** A finger on the wheel, in its sheet, moving up by dy pixels in the given time, then let go. */
    private fun BottomSheetDialog.swipe(wheel: Int, dy: Float, millis: Long) {
        // Touches the wheel's centre and moves up in four equal steps of distance and time, so the
        // speed stays at dy over millis up to the release. The main looper is then run for three
        // seconds of clock time so a fling and its settling finish.
        val view = findViewById<WheelView>(wheel)!!
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val start = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..4) {
            dispatchTouchEvent(MotionEvent.obtain(start, start + millis * step / 4, MotionEvent.ACTION_MOVE, x, y - dy * step / 4, 0))
        }
        dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, x, y - dy, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun turningTheWheelsAndSubmittingChangesTheLanguages() {
        // commit() writes at once, so the launch that follows reads fr and es.
        prefs().edit().putString("key_source_lang", "fr").putString(CameraFragment.PREFER_KEY_TARGET_LANG, "es").commit()
        val activity = launch()
        assertEquals("French" to "Spanish", activity.text(R.id.tv_source_language) to activity.text(R.id.tv_target_language))
        activity.click(R.id.tv_source_language)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // While the sheet is up, the selector bar is hidden but keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.language_selector).visibility)
        // Opening the sheet from the source label logs PT_lan_click with type 1.
        assertTrue(events.contains("PT_lan_click" to mapOf("type" to "1")))

        // one item on from French is German; a fling turns the target wheel further on from Spanish
        val itemHeight = 40 * app.resources.displayMetrics.density
        // One item, 40 dp converted to pixels, over 2000 ms moves the source wheel a single step.
        // The tag is saved before any submit.
        sheet.swipe(R.id.np_source_picker, itemHeight, 2000)
        assertEquals("de", prefs().getString("key_source_lang", null))
        // Three items in 30 ms flings the wheel, so where it lands is not fixed. Any of the listed
        // tags is accepted.
        sheet.swipe(R.id.np_target_picker, 3 * itemHeight, 30)
        val target = prefs().getString(CameraFragment.PREFER_KEY_TARGET_LANG, null)!!
        assertTrue(target, target in listOf("it", "pt", "nl", "ru", "ja", "ko", "zh-CN"))
        // Turning the wheels made the device vibrate.
        assertTrue(shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds > 0)

        sheet.findViewById<View>(R.id.submit_language)!!.performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.language_selector).visibility)
        // The target label shows the tag's display language in the default locale.
        val targetName = java.util.Locale.forLanguageTag(target).displayLanguage
        assertEquals("German" to targetName, activity.text(R.id.tv_source_language) to activity.text(R.id.tv_target_language))
        // The success event joins the source and target tags with &.
        assertTrue(events.contains("PT_lan_click_success" to mapOf("source_target_language" to "de&$target")))
        // a later event leaves an earlier one's parameters as they were sent
        assertTrue(events.contains("PT_lan_click" to mapOf("type" to "1")))
    }

    @Test
    fun swapIsOpenOnlyToASourceLanguageAndWritesTheTagsSwapped() {
        // With ja as the target, the swap button is disabled.
        prefs().edit().putString(CameraFragment.PREFER_KEY_TARGET_LANG, "ja").commit()
        assertFalse(launch().findViewById<View>(R.id.iv_exchange).isEnabled)

        prefs().edit().putString(CameraFragment.PREFER_KEY_TARGET_LANG, "es").commit()
        val activity = launch()
        assertTrue(activity.findViewById<View>(R.id.iv_exchange).isEnabled)
        // No source tag was saved, so the swap writes es as the source and en as the target.
        activity.click(R.id.iv_exchange)
        assertEquals("es" to "en", prefs().getString("key_source_lang", null) to
            prefs().getString(CameraFragment.PREFER_KEY_TARGET_LANG, null))
        assertEquals("Spanish" to "English", activity.text(R.id.tv_source_language) to activity.text(R.id.tv_target_language))
    }
}
