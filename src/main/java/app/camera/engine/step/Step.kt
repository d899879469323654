/*
 * A marker type with no members; SequenceStep holds a list of them.
 */
package app.camera.engine.step

interface Step
