/*
 * Binds a CameraX preview and an image capture to a lifecycle once the camera provider future has
 * completed; CameraXController registers it as that future's listener on the main executor. It
 * builds both use cases from the given aspect ratio and rotation and stores the ImageCapture and
 * the bound Camera on the controller. A binding failure is logged and passed to the controller's
 * status listener.
 */
package app.translate.camera

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class CameraXBinder(
    private val controller: CameraXController,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val screenAspectRatio: Int,
    private val rotation: Int,
    private val previewView: PreviewView,
    private val owner: LifecycleOwner,
    private val cameraSelector: CameraSelector
) : Runnable {
    override fun run() {
        // CameraProvider
        val cameraProvider = cameraProviderFuture.get()
        // Preview
        val preview = Preview.Builder()
            .setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation)
            .build()

        preview.setSurfaceProvider(previewView.previewSurfaceProvider)

        // imageCapture is stored before binding, so it is set even when binding fails and camera
        // stays as it was.
        controller.imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            // Request an aspect ratio but no resolution
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation
            .setTargetRotation(rotation)
            .build()


        // Unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        // On failure, controller.camera keeps its earlier value, which is null on the first bind,
        // so torch and tap-to-focus do nothing.
        try {
            controller.camera = cameraProvider.bindToLifecycle(
                owner, cameraSelector, preview, controller.imageCapture
            )

        } catch (exc: Exception) {
            Log.e("CameraXSource", "Use case binding failed", exc)
            controller.statusListener?.cameraInitializeFail(exc)
        }
    }

}
