/*
 * A memberless marker type that the tweens and TransformAdapter implement.
 */
package app.camera.transform

interface Transform
