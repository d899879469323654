// Stand-in for the CameraView library's focus marker (served under no such name).
package app.camera.marker

class AutoFocusMarker
