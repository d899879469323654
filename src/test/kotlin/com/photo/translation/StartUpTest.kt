/*
 * Checks what decides the first screen: the camera permission and the free storage. Host.boot sets
 * the free storage in KB before a launch. With too little storage, whether or not external storage
 * is mounted, a DiskAlertDialog appears; it cannot be cancelled, and its dismissal finishes the
 * activity. Without permission, the activity asks for CAMERA before adding any fragment. A grant
 * adds the CameraFragment and goes on to the storage check, and a denial finishes the activity.
 */
package com.photo.translation

import android.content.pm.PackageManager
import android.os.Environment
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import com.photo.translation.launcher.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import translate.core.flow.dialog.DiskAlertDialog

class StartUpTest : AppTest() {
    @Test
    fun withPermissionTheCameraScreenShowsAndNoDialog() {
        val activity = launch()
        assertEquals(CameraFragment.STATE_CAMERA, activity.fragment.currentStatus)
        assertNull(ShadowDialog.getLatestDialog())
        // A launch with permission already granted makes no permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun withoutPermissionItIsAskedForAndTheAnswerDecides() {
        for (grant in listOf(true, false)) {
            // Storage is one KB short, so a granted run must also show the disk dialog.
            Host.boot(freeStorageKb = CameraActivity.REQUIRED_DISK_SIZE - 1)
            shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
            val activity = launch(granted = false)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(android.Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Nothing is added to the container until the answer arrives.
            assertNull(activity.supportFragmentManager.findFragmentById(R.id.container))
            // The grant is recorded before the callback, so the app's permission state matches the
            // result passed in.
            if (grant) shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            idle()
            assertEquals(!grant, activity.isFinishing)
            assertEquals(grant, activity.supportFragmentManager.findFragmentById(R.id.container) is CameraFragment)
            // a grant goes on to the storage check
            assertEquals(grant, activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") != null)
        }
    }

    @Test
    fun tooLittleOrNoStorageShowsTheDialogWhoseDismissalFinishes() {
        for (unmounted in listOf(false, true)) {
            Host.boot(freeStorageKb = CameraActivity.REQUIRED_DISK_SIZE - 1)
            if (unmounted) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
            val activity = launch()
            val dialog = activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DiskAlertDialog
            assertTrue(dialog.dialog!!.isShowing)
            // Not cancelable, so only dismiss, not Back or a tap outside, ends the dialog.
            assertFalse(dialog.isCancelable)
            assertFalse(activity.isFinishing)
            dialog.dismiss()
            idle()
            assertTrue(activity.isFinishing)
        }
        // Exactly REQUIRED_DISK_SIZE is enough: this boundary value shows no dialog.
        Host.boot(freeStorageKb = CameraActivity.REQUIRED_DISK_SIZE)
        assertNull(launch().supportFragmentManager.findFragmentByTag("DiskAlertDialog"))
    }
}
