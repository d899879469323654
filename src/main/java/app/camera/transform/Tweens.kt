/*
 * Transform types that only carry their constructor values, with no bodies of their own;
 * ParallelTween groups several transforms into one value.
 */
package app.camera.transform

class ReverseTween(val number: Int) : Transform

class BounceTween(val number: Int) : Transform

class PulseTween(val number: Int) : Transform

class SlideTween(val number: Int) : Transform

class FadeTween(val number: Int) : Transform

class ZoomTween(val number: Int) : Transform

class ScaleTween(val scale: Float, val scaleFactor: Float) : Transform

class IdentityTween : Transform

class LinearTween : Transform

/** Runs its transforms together. */
class ParallelTween(val transforms: Array<out Transform>) : Transform
