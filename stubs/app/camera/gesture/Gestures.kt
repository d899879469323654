// Stand-in for the CameraView library's gestures (served under no such name): the values that
// CameraViewController maps.
package app.camera.gesture

enum class Gesture { TAP, LONG_TAP, PINCH }

enum class GestureAction { NONE, AUTO_FOCUS, ZOOM }
