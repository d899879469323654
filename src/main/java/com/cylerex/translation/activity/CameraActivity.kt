/*
 * Camera translation screen that moves a TranslationSession through a permission check and a
 * storage check before the preview step. onCreate builds the session at START_REQUEST_PERMISSION,
 * registers this activity in TranslationHandler.handlers and dispatches it.
 * onTranslationStateChanged handles START_REQUEST_PERMISSION and CHECK_EVN. Once permissions are
 * granted, here or in onRequestPermissionsResult, the layout is set and any screenshot is loaded
 * into the CameraFragment. The session then moves to CHECK_EVN and the step NextStep.next picks,
 * and is dispatched again. Too little storage shows a dialog whose dismissal finishes the
 * activity, and back and volume-down presses are rebroadcast locally.
 */
package com.cylerex.translation.activity

import translate.core.flow.TranslationType
import translate.core.flow.SessionEvent
import translate.core.flow.permission.CameraPermissions
import translate.core.flow.dialog.DiskAlertDialog
import translate.core.flow.handler.TranslationHandler
import translate.core.flow.step.TranslationStep
import translate.core.flow.listener.TranslationListener
import translate.core.flow.session.TranslationSession
import translate.core.flow.session.TranslationSessionImpl

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.photo.translation.R
import com.cylerex.camera.translate.photo.CameraFragment

import java.io.File

class CameraActivity : AppCompatActivity(), TranslationListener, DiskAlertDialog.Listener {

    companion object {
        // Minimum free external storage, in KB
        const val REQUIRED_DISK_SIZE = 30 * 1024L

        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this activity's
         * permission request.
         */
        const val REQUEST_CODE_PERMISSIONS = 100
    }

    /**
     * Set in onCreate before the first dispatch; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var translationSession: TranslationSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        translationSession = TranslationSessionImpl().apply {
            addEvent(SessionEvent.INITIALIZE)
            moveTo(TranslationStep.START_REQUEST_PERMISSION)
            type = TranslationType.CAMERA_TRANSLATION
        }
        // The key joins type and event names, e.g. CAMERA_TRANSLATION:INITIALIZE, and is built
        // after the apply block so the type is already set.
        TranslationHandler.handlers[translationSession.type.name + ':' + translationSession.event.name] = this
        Log.d(
            "cjslog",
            "key2# " + translationSession.type.name + ':' + translationSession.event.name + ':' + translationSession.step.name
        )
        TranslationHandler.dispatch(translationSession)
    }

    override fun onTranslationStateChanged(session: TranslationSession) {
        when (session.step) {
            TranslationStep.START_REQUEST_PERMISSION -> {
                if (hasCameraPermissions(this)) {
                    setContentView(R.layout.activity_camerax)
                    setImageFromScreenshot()
                    // The session passes through CHECK_EVN and then moves again to whatever step
                    // NextStep.next derives from it before dispatching.
                    session.moveTo(TranslationStep.CHECK_EVN)
                    session.moveTo(TranslationHandler.NextStep.next(session))
                    TranslationHandler.dispatch(session)
                } else {
                    // The answer arrives in onRequestPermissionsResult, which sets the layout and
                    // moves the session on itself.
                    requestPermissions(CameraPermissions.REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
                }
            }
            TranslationStep.CHECK_EVN -> {
                // Available external storage in KB, -1 when it is not mounted
                val availableSize: Long = if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                    -1L
                } else {
                    val fs = StatFs(Environment.getExternalStorageDirectory().path)
                    // Free blocks times block size gives bytes, divided by 1024 for KB; e.g.
                    // 10,000 blocks of 4096 bytes give 40,000 KB, above the 30,720 KB minimum.
                    fs.availableBlocksLong * fs.blockSizeLong / 1024L
                }
                // The -1 returned for unmounted storage always fails this check and leads to the
                // dialog.
                if (availableSize >= REQUIRED_DISK_SIZE) {
                    session.moveTo(TranslationStep.PREVIEW)
                    session.moveTo(TranslationHandler.NextStep.next(session))
                    TranslationHandler.dispatch(session)
                } else {
                    DiskAlertDialog().apply {
                        // Not cancelable, so back presses and outside taps do not close it.
                        isCancelable = false
                    }.show(supportFragmentManager, "DiskAlertDialog")
                }
            }
            else -> {

            }
        }
    }

    override fun onDiskAlertDismissed() {
        finish()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Permissions are checked again rather than read from grantResults, so a partial grant
            // counts as a denial.
            if (hasCameraPermissions(applicationContext)) {
                setContentView(R.layout.activity_camerax)
                setImageFromScreenshot()
                translationSession.moveTo(TranslationStep.CHECK_EVN)
                translationSession.moveTo(TranslationHandler.NextStep.next(translationSession))
                TranslationHandler.dispatch(translationSession)
            } else {
                finish()
            }
        }
        // The base call runs for every request code, after this activity's own handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Both keys are consumed and forwarded with the key code under key_event_extra;
                // returning true stops the default back handling, so the activity does not close
                // by itself.
                Intent("key_event_action").also { intent ->
                    intent.putExtra("key_event_extra", keyCode)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    fun setImageFromScreenshot() {
        val imagePath: String? = intent.getStringExtra("screenshot_path")
        // Nothing is loaded when the intent carries no screenshot path.
        if (TextUtils.isEmpty(imagePath)) return
        // Runs after setContentView; if the container holds no CameraFragment the screenshot is
        // skipped without error.
        val cameraFragment: CameraFragment? = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment
        if (cameraFragment != null) {
            val file = File(imagePath!!)
            // On Android N and later the file is passed as a FileProvider content Uri under the
            // package's fileProvider authority; older versions use a plain file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraFragment.setImageFromUri(
                    FileProvider.getUriForFile(
                        this@CameraActivity,
                        "$packageName.fileProvider",
                        file
                    )
                )
            } else {
                cameraFragment.setImageFromUri(Uri.fromFile(file))
            }
        }
    }

    fun hasCameraPermissions(context: Context): Boolean {
        // Returns false at the first permission not granted, so true needs every one granted; an
        // empty list gives true.
        for (permission in CameraPermissions.REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true;
    }
}
