// Stand-in for CameraX's ProcessCameraProvider (not served here, and no camera on these
// machines): binds use cases to device.CameraDevice's back camera when the device declares one.
package androidx.camera.lifecycle

import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DeviceCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor(private val context: Context) {
    /** Nothing stays bound between calls here: each bindToLifecycle hands out the camera anew. */
    fun unbindAll() {}

    /** Throws IllegalArgumentException when the device has no camera on the selector's side. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
        if (selector.lensFacing != CameraSelector.LENS_FACING_BACK
            || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            throw IllegalArgumentException("No available camera can be found")
        }
        return DeviceCamera()
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            DoneFuture(ProcessCameraProvider(context.applicationContext))
    }

    private class DoneFuture<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }
}
