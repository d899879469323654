package translate.core.flow.handler

import translate.core.flow.TranslationType
import translate.core.flow.listener.TranslationListener
import translate.core.flow.session.TranslationSession
import translate.core.flow.step.TranslationStep

object TranslationHandler {
    /** Listeners by "TYPE:EVENT" of the sessions they handle. */
    @JvmField
    val handlers = HashMap<String, TranslationListener>()

    /** Hands the session to the listener registered under its type and event, if any. */
    @JvmStatic
    fun dispatch(session: TranslationSession) {
        handlers[session.type.name + ':' + session.event.name]?.onTranslationStateChanged(session)
    }

    object NextStep {
        private val flows = mapOf(
            TranslationType.CAMERA_TRANSLATION to TranslationStep.values().toList()
        )

        /**
         * The step that a session handles next: the step it has moved to, when that belongs to
         * its type's flow, else the flow's first step.
         */
        @JvmStatic
        fun next(session: TranslationSession): TranslationStep {
            val flow = flows.getValue(session.type)
            return if (session.step in flow) session.step else flow.first()
        }
    }
}
