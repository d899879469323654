/*
 * Base for the app's Robolectric tests. Before each test it resets shared settings, starts the
 * translation server, boots Host and records every analysis broadcast in events. Subclasses call
 * launch() to take CameraActivity through its start-up, with the camera permission granted or not.
 * They then drive it with click(), press() and idle(), and use waitFor() to wait on background
 * work. image() draws test photos, and prefs() opens the camera preferences.
 */
package com.photo.translation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.TranslationController
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.translation.activity.CameraActivity
import com.photo.translation.launcher.Host
import device.CameraDevice
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import translation.server.TranslationServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Starts the app as the host does, and keeps the events that it sends. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String?, Map<*, *>?>>()

    @Before
    fun boot() {
        // These settings are static and outlive a test, so each test starts from the same values.
        TranslationController.engine = TranslationController.Engine.CAMERAX
        CameraDevice.torchOn = false
        CameraDevice.focusPoint = null
        System.clearProperty("camera.scene")
        TranslationServer.start()
        // Requests from earlier tests are dropped, so assertions see only this test's requests.
        TranslationServer.received.clear()
        Host.boot()
        // Each ACTION_DATA_ANALYSIS broadcast adds its event id and parameters to events, in
        // arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events += intent.getStringExtra("EXTRA_EVENT_ID") to intent.getSerializableExtra("EXTRA_EVENT_PARAMS") as Map<*, *>?
            }
        }, IntentFilter("ACTION_DATA_ANALYSIS"))
    }

    /** FileProvider caches its roots statically, and each test has another data directory. */
    @After
    fun clearFileProviderCache() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    lateinit var controller: ActivityController<CameraActivity>

    fun launch(intent: Intent? = null, granted: Boolean = true): CameraActivity {
        // The permission is granted before the activity starts, so its start-up check finds it;
        // with granted false, the app's own request path runs.
        if (granted) shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The controller is kept so that a test can later pause, resume or destroy the same
        // activity.
        controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
        // Runs the tasks posted during start-up before the activity is returned.
        idle()
        return controller.get()
    }

    /** A key pressed and let go, as the window hands it to the activity. */
    fun CameraActivity.press(keyCode: Int) {
        // Both halves of the press go through dispatchKeyEvent, as a hardware key would.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    val CameraActivity.fragment get() = supportFragmentManager.findFragmentById(R.id.container) as CameraFragment
    val CameraActivity.preview get() = findViewById<CropImageView>(R.id.iv_preview)
    fun CameraActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private var lastClick = 0L

    /** A tap, more than the fragment's 300 ms double-tap guard after the one before. */
    fun CameraActivity.click(id: Int) {
        // Sleeps until 310 ms have passed since the last click. Example: a click 100 ms ago means
        // a 210 ms sleep.
        Thread.sleep(maxOf(0L, lastClick + 310 - System.currentTimeMillis()))
        findViewById<View>(id).performClick()
        lastClick = System.currentTimeMillis()
        idle()
    }

    /**
     * Runs everything already due on the main looper without moving its clock, unlike
     * Host.runUntil, which advances it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails the test after the default 20 seconds of Host.runUntil.
     */
    fun waitFor(what: String, done: () -> Boolean) = assertTrue("timed out waiting for $what", Host.runUntil(done = done))

    /** A PNG of black text lines on white, or of white alone, in the app's cache. */
    fun image(vararg lines: String, width: Int = 320, height: Int = 200, name: String = "photo.png"): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        g.color = Color.BLACK
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 26)
        // Baselines fall at 60, 110, 160 and so on; with the default 200 px height, a fourth line
        // at 210 lies outside the image.
        lines.forEachIndexed { i, line -> g.drawString(line, 20, 60 + 50 * i) }
        g.dispose()
        // The file goes in cacheDir, which is a different directory for each test.
        return File(app.cacheDir, name).also { ImageIO.write(image, "png", it) }
    }

    fun prefs() = app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

}
