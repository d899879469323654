// Stand-in for CameraX's androidx.camera.core (not served here, and no camera on these machines):
// only the members that CameraXController, CameraXBinder and FocusTouchListener call. Pictures,
// torch and focus go to device.CameraDevice.
package androidx.camera.core

import device.CameraDevice
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

interface Camera {
    val cameraControl: CameraControl
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
    fun startFocusAndMetering(action: FocusMeteringAction)
}

/** The back camera of CameraDevice. */
class DeviceCamera : Camera {
    override val cameraControl = object : CameraControl {
        override fun enableTorch(torch: Boolean) {
            CameraDevice.torchOn = torch
        }

        override fun startFocusAndMetering(action: FocusMeteringAction) {
            CameraDevice.focusPoint = action.point.x to action.point.y
        }
    }
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** No frames are streamed: PreviewView stands where the preview would show. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = Preview()
    }
}

interface ImageProxy {
    val planes: Array<PlaneProxy>
    fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }
    }

    /** Takes a picture on CameraDevice and hands it, as one JPEG plane, to callback on executor. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            val jpeg = ByteBuffer.wrap(CameraDevice.takePicture())
            callback.onCaptureSuccess(object : ImageProxy {
                override val planes: Array<ImageProxy.PlaneProxy> =
                    arrayOf(object : ImageProxy.PlaneProxy { override val buffer = jpeg })

                override fun close() {}
            })
        }
    }

    class Builder {
        fun setCaptureMode(captureMode: Int) = this
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

/** A point normalised to 0..1 of the surface. */
class MeteringPoint(val x: Float, val y: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint, flags: Int) {
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = this
        fun build() = FocusMeteringAction(point)
    }

    companion object {
        const val FLAG_AF = 1
    }
}
