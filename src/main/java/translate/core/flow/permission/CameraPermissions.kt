/*
 * The permissions the camera flow needs: the camera permission alone.
 */
package translate.core.flow.permission

import android.Manifest

object CameraPermissions {
    @JvmField
    val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
}
