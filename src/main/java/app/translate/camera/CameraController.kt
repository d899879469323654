package app.translate.camera

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner

/**
 * Common interface for the CameraView- and CameraX-based controllers. Both implementations shown
 * expect attach to run before release.
 */
interface CameraController {
    /**
     * Sets a [StatusListener] that will be notified of events
     * happening in the controller.
     *
     * @param status a new listener
     */
    fun setStatusListener(status: StatusListener)

    /**
     * Creates the camera view and adds it to [parent].
     *
     * @param context the context
     */
    fun attach(context: Context, parent: ViewGroup, lifecycleOwner: LifecycleOwner)

    /** open the camera if it wasn't open already.  */
    fun resume()

    /** Close the camera if it was open already.  */
    fun pause()

    fun release()

    /** Take picture.  */
    fun takePicture()

    /** Set flashlight.  */
    fun setTorch(enable: Boolean)

    /**
     * Methods for notifying events that happened in the controller.
     * Typically, users implement this interface in
     * order to be notified of important events.
     */
    interface StatusListener {
        // Receives the bytes of a captured image.
        fun onPicturetaked(data: ByteArray)
        // Both implementations report torch state here as 0 for on and 1 for off.
        fun onStatusChange(status: Int)
        fun cameraInitializeFail(e: Exception)
    }
}
