package app.camera.engine.step

/** Runs its steps in the order given. */
class SequenceStep(val steps: List<Step>) : Step
