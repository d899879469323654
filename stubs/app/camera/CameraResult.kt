// Stand-in for the CameraView library's picture result (served under no such name).
package app.camera

class CameraResult(options: CaptureOptions) {
    val data: ByteArray = options.data

    class CaptureOptions(val data: ByteArray)
}
