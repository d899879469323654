package app.core.translate.cropper.view.window.edge

/**
 * The crop window's edges, in the pixels of the image that CropImageView shows. CameraFragment
 * crops and GraphicsUtils.mergeBitmaps paints the translation by these values.
 */
enum class Anchor {
    LEFT, TOP, RIGHT, BOTTOM;

    var value: Float = 0f
}
