/*
 * Runs the app once under Robolectric and prints a text summary of the camera screen. start()
 * first starts TranslationServer and calls Host.boot(), so the activity finds a camera, storage, a
 * network and the providers in place. It then builds CameraActivity through its start-up with
 * either a launcher intent or an image share. If the activity asked for a permission, start()
 * grants it and hands the result back. The main looper then runs for three seconds before screen()
 * reads the fragment's views, and screen() only reads; it changes nothing.
 */
package com.photo.translation.launcher

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import com.photo.translation.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import translation.server.TranslationServer
import java.io.File

/**
 * The start (README): Robolectric as the host. Starts the translation server stand-in, then
 * CameraActivity as the launcher intent does, or with ACTION_SEND of the image file that the
 * system property "image" names; grants the camera permission when the app asks; lets the main
 * looper run; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        TranslationServer.start()
        Host.boot()
        val app = RuntimeEnvironment.getApplication()
        // An empty property counts as no image, so "-Dimage=" launches as the home screen would.
        val image = System.getProperty("image")?.takeIf { it.isNotEmpty() }
        val intent = Intent(app, CameraActivity::class.java)
        if (image == null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            // absoluteFile resolves a relative path against the run's working directory before it
            // goes into the file URI.
            intent.setAction(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(image).absoluteFile))
        }
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // any permission request made during start-up is recorded before the next line reads it.
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        shadowOf(activity).lastRequestedPermission?.let { request ->
            println("The app asks for: ${request.requestedPermissions.joinToString()}; granted.")
            // The shadow application holds the permissions before onRequestPermissionsResult runs,
            // so checks made inside it see them granted; the result array has one
            // PERMISSION_GRANTED entry per permission asked.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // done is left at its default, which never returns true, so this always runs the full
        // three seconds, the looper clock stepping 50 ms at a time.
        Host.runUntil(3_000)
        println(screen(activity))
    }

    private fun screen(activity: CameraActivity): String {
        // Without a CameraFragment in R.id.container, for example when the activity finished
        // during start-up, the report is one line with isFinishing.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment
            ?: return "No camera screen (finishing: ${activity.isFinishing})"
        val view = fragment.requireView()
        fun shown(id: Int) = if (view.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        // A status that is not in this map prints as its raw number.
        val state = mapOf(
            CameraFragment.STATE_CAMERA to "camera", CameraFragment.STATE_CROP_FROM_CAMERA to "crop from camera",
            CameraFragment.STATE_CROP_FROM_GALLERY to "crop from gallery",
            CameraFragment.STATE_RESULT_FROM_CAMERA to "result from camera",
            CameraFragment.STATE_RESULT_FROM_GALLERY to "result from gallery"
        )[fragment.currentStatus] ?: fragment.currentStatus.toString()
        val preview = view.findViewById<ImageView>(R.id.iv_preview).drawable
        // Only dialogs that are still showing are listed, by class name.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        return """
            |Camera screen, state: $state
            |Languages: ${view.findViewById<TextView>(R.id.tv_source_language).text} -> ${view.findViewById<TextView>(R.id.tv_target_language).text}
            |Capture button: "${view.findViewById<TextView>(R.id.btn_control).text}"
            |Live preview: ${view.findViewById<android.view.ViewGroup>(R.id.preview_container).getChildAt(0)?.javaClass?.simpleName}
            |Image (iv_preview): ${shown(R.id.iv_preview)}${preview?.let { ", ${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: ", empty"}
            |Gallery button: ${shown(R.id.iv_select_image)}, torch box: ${shown(R.id.torch_selector)} (${if (view.findViewById<CheckBox>(R.id.torch_selector).isChecked) "on" else "off"}), close button: ${shown(R.id.iv_finish)}
            |Language selector: ${shown(R.id.language_selector)}, swap enabled: ${view.findViewById<View>(R.id.iv_exchange).isEnabled}
            |Progress: ${shown(R.id.progress)}, fail toast: ${shown(R.id.fail_toast)}
            |Dialogs: ${if (dialogs.isEmpty()) "none" else dialogs.joinToString { it.javaClass.simpleName }}
            """.trimMargin()
    }
}
