/*
 * Runs recognition and translation of shared images end to end against a TranslationServer that
 * records each request. It checks the screen during and after the work, and the texts and
 * languages of the requests. It also covers a retranslation from the picker, a retranslation
 * dropped after Back, and an image without text. Two tests call pieces directly:
 * TranslateSubscriber as a Flowable source, and the HiTranslator builder. translateShared puts a
 * picture with the given lines into a share intent, waits for the crop state and presses
 * Translate, so both flow tests start with work in progress.
 */
package com.photo.translation

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import app.translate.ocr.BitmapTranslator
import app.translate.ocr.TranslateSubscriber
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.camera.translate.trans.HiTranslator
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import com.cylerex.translation.activity.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import translation.server.TranslationServer
import java.io.IOException
import java.util.concurrent.CountDownLatch

class RecognitionTest : AppTest() {
    private fun translateShared(vararg lines: String): CameraActivity {
        val shared = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image(*lines)))
        val activity = launch(shared)
        // The button text alone is not enough: the drawable must also be loaded before Translate
        // is pressed.
        waitFor("the crop state") { activity.text(R.id.btn_control) == "Translate" && activity.preview.drawable != null }
        activity.click(R.id.btn_control)
        return activity
    }

    @Test
    fun twoLinesAreRecognisedTranslatedAndShownAsTheResult() {
        prefs().edit().putString(CameraFragment.PREFER_KEY_TARGET_LANG, "es").commit()
        val activity = translateShared("Hello world", "Good morning")
        val before = activity.preview.drawable
        // Right after the press, progress shows and the source label stops taking clicks until the
        // result arrives.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
        assertFalse(activity.findViewById<View>(R.id.tv_source_language).isClickable)
        waitFor("the result") { activity.fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY }
        // The result is a new drawable object, not the crop image.
        assertNotSame(before, activity.preview.drawable)
        assertEquals("Back", activity.text(R.id.btn_control))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        assertTrue(activity.findViewById<View>(R.id.tv_source_language).isClickable)
        // Lines may reach the server split across requests or joined by newlines, so the texts are
        // flattened and searched as one string.
        val asked = TranslationServer.received.map { it.text.replace("\n", " ") }
        // Every request used the same pair, en to es: the seeded target, and en as the source with
        // none saved.
        assertEquals("en-es", TranslationServer.received.map { "${it.source}-${it.target}" }.distinct().single())
        assertTrue(asked.toString(), asked.joinToString(" ").contains("Hello world") && asked.joinToString(" ").contains("Good morning"))
        assertTrue(events.contains("PT_gallery_iden_click" to null) && events.contains("PT__gallery_click_success" to null))

        // the picker's submit translates the recognised text again, into the new target
        TranslationServer.received.clear()
        prefs().edit().putString(CameraFragment.PREFER_KEY_TARGET_LANG, "fr").commit()
        fun submitInThePicker() {
            activity.click(R.id.language_selector)
            (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.submit_language)!!.performClick()
        }
        val shown = activity.preview.drawable
        submitInThePicker()
        waitFor("the result again") { activity.preview.drawable !== shown }
        // The request list was cleared before, so this count covers only the retranslation. It
        // must match the first pass, and every request must go to fr, the target saved just before
        // submit.
        assertEquals(asked.size, TranslationServer.received.size)
        assertEquals("fr", TranslationServer.received.map { it.target }.distinct().single())

        // back at the camera before a retranslation ends, its result is dropped
        submitInThePicker()
        activity.press(KeyEvent.KEYCODE_BACK)
        // The latch waits until a task queued on RxJava's single-thread scheduler has run, so
        // tasks queued there earlier have also run. idle() then drains the main looper before the
        // checks.
        CountDownLatch(1).apply { Schedulers.single().scheduleDirect { countDown() } }.await()
        idle()
        assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
        // The late result did not reopen the result view or show the preview.
        assertEquals(View.GONE, activity.preview.visibility)
        // a next image can be cropped again
        activity.fragment.setImageFromUri(Uri.fromFile(image("Next")))
        waitFor("the next crop state") { activity.text(R.id.btn_control) == "Translate" }
        // The preview is enabled again, so the next crop can take touches.
        assertTrue(activity.preview.isEnabled)
    }

    @Test
    fun anImageWithoutTextTellsSoAndGoesBackToTheCamera() {
        // With no lines, the image contains no text to recognise.
        val activity = translateShared()
        waitFor("the camera") { activity.fragment.currentStatus == CameraFragment.STATE_CAMERA }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fail_toast).visibility)
        assertEquals(app.getString(R.string.no_content_identified), activity.text(R.id.fail_toast_text))
        // The failure is logged with errorcode translation_fail even though no request reached the
        // server.
        assertTrue(events.contains("PT__gallery_click_fail" to mapOf("errorcode" to "translation_fail")))
        assertTrue(TranslationServer.received.isEmpty())
    }

    @Test
    fun aTranslatedBitmapEndsItsStream() {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // An empty FirebaseVisionText and a blank bitmap must still produce one value and
        // completion.
        val subscriber = TranslateSubscriber(BitmapTranslator(app, bitmap, "en", "es"), app, FirebaseVisionText(emptyList()), bitmap)
        // No await is used, so the value and the completion must arrive during subscription.
        Flowable.create(subscriber, BackpressureStrategy.BUFFER).test().assertValueCount(1).assertComplete()
    }

    @Test
    fun theTranslatorGetsApertiumsSpanishAndFailsOnAPairWithoutIt() {
        fun translate(target: String) = HiTranslator.Builder(app).setSourceLanguage("en").setTargetLanguage(target)
            .setText("Good morning").setKey("key").build().execute().translation
        // For the es target, the text comes back as expected.
        assertEquals("Buenos días", translate("es"))
        try {
            // A pair the server lacks must throw IOException; reaching fail means no exception was
            // thrown.
            translate("fr")
            fail("no such pair")
        } catch (expected: IOException) {
        }
    }
}
