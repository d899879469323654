// Stand-in for the CameraView camera library (served under no such name, and no camera on these
// machines): only the members that CameraViewController and PictureDeliveryTask call. Pictures
// and the torch go to device.CameraDevice.
package com.cylerex.camera.cameraview

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import app.camera.CameraListener
import app.camera.CameraResult
import app.camera.PictureDeliveryTask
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
import device.CameraDevice

class CameraView(context: Context) : FrameLayout(context) {
    var engine = Engine.CAMERA2
    var experimental = false
    var preview = PreviewType.GL_SURFACE
    var playSounds = true
    var grid = Grid.OFF
    var audio = Audio.OFF
    var facing = Facing.BACK
    var mode = Mode.PICTURE
    var autoFocusMarker: AutoFocusMarker? = null
    val listeners = mutableListOf<CameraListener>()
    private var opened = false

    var flash = Flash.OFF
        set(value) {
            field = value
            CameraDevice.torchOn = value == Flash.TORCH
        }

    /** What the view hands to the tasks that deliver its results. */
    inner class ViewCallback {
        val cameraView: CameraView = this@CameraView
    }

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    /** The stand-in has no gestures to map. */
    fun mapGesture(gesture: Gesture, action: GestureAction) {}

    fun setLifecycleOwner(owner: LifecycleOwner) {}

    fun set(flash: Flash) {
        this.flash = flash
    }

    fun isOpened() = opened

    fun open() {
        opened = true
    }

    fun close() {
        opened = false
    }

    fun destroy() {
        close()
        listeners.clear()
    }

    /** While open, takes a picture and delivers it to the listeners on the main thread. */
    fun takePicture() {
        if (!opened) return
        val options = CameraResult.CaptureOptions(CameraDevice.takePicture())
        Handler(Looper.getMainLooper()).post(PictureDeliveryTask(ViewCallback(), options))
    }
}
