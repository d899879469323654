package app.camera.transform

/** A value read when a transform is made (GraphicsUtils.createScale). */
interface Source {
    fun value(): Float
}
