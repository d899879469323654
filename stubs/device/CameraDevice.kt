// Stand-in for the phone's camera hardware, which these machines lack; the CameraX and CameraView
// stand-ins take pictures from it and tell it their torch and focus requests.
package device

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File

object CameraDevice {
    /** The torch, as the last request left it. */
    @Volatile
    var torchOn = false

    /** The last point focused at, normalised to 0..1 of the preview; null before any. */
    @Volatile
    var focusPoint: Pair<Float, Float>? = null

    /**
     * A picture of the scene: the bytes of the image file that the system property camera.scene
     * names, else a plain grey JPEG frame.
     */
    fun takePicture(): ByteArray {
        System.getProperty("camera.scene")?.let { return File(it).readBytes() }
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.GRAY)
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
