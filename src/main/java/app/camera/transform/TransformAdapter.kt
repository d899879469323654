package app.camera.transform

/** Presents a tween as a Transform. */
class TransformAdapter(val tween: Transform) : Transform
