package com.cylerex.camera.translate.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.widget.AppCompatButton
import com.photo.translation.R

/**
 * The camera screen's main button. Its look tells the step that a click takes: shoot in the
 * camera state, translate in a crop state, back to the camera in a result state.
 */
class CaptureButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {

    val cameraState = 0
    val cropState = 1
    val resultState = 2

    /** A short press-in pulse. */
    val clickAnimation: Animation = ScaleAnimation(
        1f, 0.85f, 1f, 0.85f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 150
        repeatMode = Animation.REVERSE
        repeatCount = 1
    }

    init {
        setState(cameraState)
    }

    fun setState(state: Int) {
        when (state) {
            cropState -> show(R.drawable.capture_crop, R.string.capture_translate)
            resultState -> show(R.drawable.capture_result, R.string.capture_back)
            else -> show(R.drawable.capture_camera, R.string.capture_shoot)
        }
    }

    private fun show(background: Int, label: Int) {
        setBackgroundResource(background)
        setText(label)
    }
}
