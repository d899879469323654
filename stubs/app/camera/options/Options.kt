// Stand-in for the CameraView library's options (served under no such name): the values that
// CameraViewController sets.
package app.camera.options

enum class Audio { OFF }

enum class Engine { CAMERA2 }

enum class Facing { BACK }

enum class Flash { OFF, TORCH }

enum class Grid { OFF }

enum class Mode { PICTURE }

enum class PreviewType { GL_SURFACE }
