/*
 * Implements CameraController with CameraX, showing the preview in a PreviewView. attach adds the
 * view, then defers setup with post until the view can report its display; there it picks an
 * aspect ratio, reads the rotation and registers a CameraXBinder on the provider future, which
 * fills in camera and imageCapture later. Until that happens, setTorch and takePicture do nothing
 * with the camera, though setTorch still reports a status. resume and pause do nothing; the camera
 * follows the lifecycle owner it is bound to.
 */
package app.translate.camera

import android.content.Context
import android.util.DisplayMetrics
import android.view.ViewGroup
import app.translate.camera.CameraController.StatusListener
import android.widget.FrameLayout
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CameraXController : CameraController {
    lateinit var previewView: PreviewView
    /**
     * Assigned by CameraXBinder once binding succeeds; it stays null before that.
     */
    var camera: Camera? = null

    var imageCapture: ImageCapture? = null

    var statusListener: StatusListener? = null
        private set
    /**
     * Created at the end of attach, so calling release or capturing before attach throws.
     */
    lateinit var cameraExecutor: ExecutorService

    override fun setStatusListener(status: StatusListener) {
        statusListener = status
    }

    override fun attach(context: Context, parent: ViewGroup, lifecycleOwner: LifecycleOwner) {
        previewView = PreviewView(context)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        previewView.layoutParams = layoutParams
        parent.addView(previewView)
        // Posting waits for the view to be attached; before that, display can be null.
        previewView.post {
            val display = previewView.display
            // With no display, nothing is bound and no touch listener is set, and this is not
            // retried.
            if (display != null) {
                val metrics = DisplayMetrics()
                display.getRealMetrics(metrics)
                // Pick the CameraX aspect ratio closest to the screen's
                val width = metrics.widthPixels
                val height = metrics.heightPixels
                // Example: 1080x2340 gives 2.167, which is 0.833 from 4:3 but 0.389 from 16:9, so
                // 16:9 is chosen; 1536x2048 gives exactly 1.333, so 4:3. A tie goes to 4:3.
                val ratio = max(width, height).toDouble() / min(width, height)
                val screenAspectRatio = if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) {
                    AspectRatio.RATIO_4_3
                } else {
                    AspectRatio.RATIO_16_9
                }
                val rotation = display.rotation
                // Bind the CameraProvider to the LifeCycleOwner
                val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                cameraProviderFuture.addListener(
                    CameraXBinder(this, cameraProviderFuture, screenAspectRatio, rotation, previewView, lifecycleOwner, cameraSelector),
                    ContextCompat.getMainExecutor(context)
                )
                // FocusTouchListener returns false while camera is null, so taps before binding
                // completes are passed on.
                previewView.setOnTouchListener(FocusTouchListener(this))
            }
        }
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    override fun resume() {

    }

    override fun pause() {

    }

    override fun setTorch(enable: Boolean) {
        camera?.cameraControl?.enableTorch(enable)
        // 0: torch on, 1: torch off
        statusListener?.onStatusChange(if (enable) 0 else 1);
    }

    /**
     * Only the capture executor is shut down here; the CameraX binding itself is left to the
     * lifecycle owner.
     */
    override fun release() {
        cameraExecutor.shutdown()
    }

    override fun takePicture() {
        // The callback runs on cameraExecutor, so onPicturetaked is called on that single
        // background thread, not on the main thread.
        imageCapture?.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // Copies the whole first plane into a new array, so the listener keeps its
                    // data after image.close releases the frame for the next capture.
                    val buffer: ByteBuffer = image.planes[0].buffer
                    val data = ByteArray(buffer.capacity())
                    buffer.get(data)
                    statusListener?.onPicturetaked(data)
                    image.close()
                }
            })
    }
}
