/*
 * Runs as a Runnable that wraps the capture options in a CameraResult and passes its data to the
 * status listener of every registered listener's owner, skipping owners that have none.
 */
package app.camera

import app.translate.camera.CameraViewController
import com.cylerex.camera.cameraview.CameraView

class PictureDeliveryTask(@JvmField val callback: CameraView.ViewCallback,
                          @JvmField val options: CameraResult.CaptureOptions) : Runnable {

    override fun run() {
        val cameraResult = CameraResult(options)
        // Hands the captured picture bytes to each registered listener's status callback
        for (eventListener in callback.cameraView.listeners) {
            (eventListener as CameraViewController.CameraEventListener).owner.statusListener?.onPicturetaked(cameraResult.data)
        }
    }
}
