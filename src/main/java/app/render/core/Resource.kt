package app.render.core

/** Something held between acquire and release (GraphicsUtils.withResource). */
interface Resource {
    fun acquire()
    fun release()
}
