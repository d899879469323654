/*
 * Implements CameraController on top of a CameraView widget: attach builds and configures the
 * view, adds it to the parent so that it fills it, and hands the view the lifecycle owner, while
 * the other methods pass through to that view. attach must run first, because camera is lateinit
 * and every method except setStatusListener reads it; an earlier call throws
 * UninitializedPropertyAccessException. Here the status listener is only called from setTorch.
 */
package app.translate.camera

import android.content.Context
import android.view.ViewGroup
import app.translate.camera.CameraController.StatusListener
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import app.camera.CameraListener
import app.camera.gesture.Gesture
import app.camera.gesture.GestureAction
import app.camera.marker.AutoFocusMarker
import app.camera.options.Audio
import app.camera.options.Engine
import app.camera.options.Facing
import app.camera.options.Flash
import app.camera.options.Grid
import app.camera.options.Mode
import app.camera.options.PreviewType
import com.cylerex.camera.cameraview.CameraView

class CameraViewController : CameraController {

    /**
     * Written only through setStatusListener; while it is null, torch changes are not reported to
     * anyone.
     */
    var statusListener: StatusListener? = null
        private set
    private lateinit var camera: CameraView

    override fun setStatusListener(status: StatusListener) {
        this.statusListener = status;
    }

    /**
     * Configures a back-facing Camera2 engine with a GL preview in picture mode, with no audio,
     * grid or flash; a tap focuses, a pinch zooms and a long tap does nothing.
     */
    override fun attach(context: Context, parent: ViewGroup, lifecycleOwner: LifecycleOwner) {
        val camera = CameraView(context)
        camera.engine = Engine.CAMERA2
        camera.experimental = true
        camera.preview = PreviewType.GL_SURFACE
        camera.playSounds = true
        camera.grid = Grid.OFF
        camera.flash = Flash.OFF
        camera.audio = Audio.OFF
        camera.facing = Facing.BACK
        camera.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
        camera.mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
        camera.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        camera.mode = Mode.PICTURE
        camera.autoFocusMarker = AutoFocusMarker()
        this.camera = camera
        parent.addView(this.camera, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        camera.setLifecycleOwner(lifecycleOwner)
        camera.listeners.add(CameraEventListener())
    }

    /**
     * Added to the view's listeners in attach; it overrides no callback and only exposes the
     * enclosing controller as owner.
     */
    inner class CameraEventListener : CameraListener() {
        val owner: CameraViewController = this@CameraViewController
    }

    /**
     * The isOpened check makes a repeated resume do nothing, and pause below works the same way in
     * reverse.
     */
    override fun resume() {
        if (!camera.isOpened()) {
            camera.open()
        }
    }


    override fun pause() {
        if (camera.isOpened()) {
            camera.close()
        }
    }

    override fun release() {
        camera.destroy()
    }

    override fun takePicture() {
        camera.takePicture()
    }


    /**
     * The status is reported right after the flash is set, whether or not the camera is open at
     * that moment.
     */
    override fun setTorch(enable: Boolean) {
        val flash = if (enable) Flash.TORCH else Flash.OFF
        camera.set(flash)
        // 0: torch on, 1: torch off
        statusListener?.onStatusChange(if (enable) 0 else 1)
    }
}
