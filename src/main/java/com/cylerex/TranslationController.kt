package com.cylerex

/** Settings of the camera translation screen. */
object TranslationController {
    /** The camera library; CameraFragment picks its controller by it. */
    enum class Engine { CAMERAX, CAMERAVIEW }

    /** Read when the camera screen opens, so a caller sets it before that. */
    @JvmStatic
    var engine = Engine.CAMERAX
}
