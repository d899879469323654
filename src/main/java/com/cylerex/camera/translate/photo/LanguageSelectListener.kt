/*
 * Saves each wheel selection to the camera preferences at once: a move on sourceView writes the
 * source key, a move on any other wheel writes the target key, storing the language tag at the
 * chosen index of the matching list.
 */
package com.cylerex.camera.translate.photo

import android.content.Context

import androidx.core.os.LocaleListCompat

import app.util.GraphicsUtils.saveCameraPreference

import com.cylerex.base.view.WheelView

class LanguageSelectListener(
    private val sourceView: WheelView,
    private val sourceCompat: LocaleListCompat,
    private val targetCompat: LocaleListCompat, private val context: Context
) : WheelView.OnItemSelectedListener {
    override fun onItemSelected(
        view: WheelView,
        data: Any?,
        index: Int
    ) {
        val key = if (sourceView == view) {
            "key_source_lang"
        } else {
            CameraFragment.PREFER_KEY_TARGET_LANG
        }
        val localeList = if (sourceView == view) {
            sourceCompat
        } else {
            targetCompat
        }
        // The index is valid because CameraFragment fills each wheel in the same order as these
        // lists.
        val locale = localeList[index]
        val languageTag = locale.toLanguageTag()
        saveCameraPreference(context, key, languageTag)
    }
}
