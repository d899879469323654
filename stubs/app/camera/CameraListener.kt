// Stand-in for the CameraView library's listener type (served under no such name).
package app.camera

abstract class CameraListener
