package app.translate.camera

import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import java.util.concurrent.TimeUnit

class FocusTouchListener(private val controller: CameraXController) : View.OnTouchListener {

    /**
     * Acts only on finger-up, so a touch focuses once instead of on every move event. Takes the
     * finger-down, so that the view hands on the rest of the gesture. Returns false while no camera
     * is bound, so the event passes on.
     */
    override fun onTouch(v: View?, ev: MotionEvent?): Boolean {
        if (ev == null || ev.action != MotionEvent.ACTION_UP) {
            return ev?.action == MotionEvent.ACTION_DOWN
        }

        v?.performClick()

        val x = ev.x
        val y = ev.y
        val factoryWidth = v!!.width.toFloat()
        val factoryHeight = v.height.toFloat()
        val cameraControl: CameraControl = controller.camera?.cameraControl ?: return false

        // Points are normalised against the view's size. For example, a tap at (540, 960) on a
        // 1080×1920 view maps to the centre.
        val factory = SurfaceOrientedMeteringPointFactory(factoryWidth, factoryHeight)
        val point = factory.createPoint(x, y)
        val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
            .setAutoCancelDuration(5, TimeUnit.SECONDS).build()
        cameraControl.startFocusAndMetering(action)
        return true
    }
}
