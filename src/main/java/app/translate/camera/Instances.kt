/*
 * Holds one shared Placeholder instance, DEFAULT_LISTENER, which is created when the companion
 * object is first used.
 */
package app.translate.camera

public class Instances {

    companion object {
        val DEFAULT_LISTENER = Placeholder()
    }

    class Placeholder {

    }
}
