package translate.core.flow.session

import translate.core.flow.SessionEvent
import translate.core.flow.TranslationType
import translate.core.flow.step.TranslationStep

/** Where a translation flow stands: its type, its latest event and its current step. */
interface TranslationSession {
    var type: TranslationType
    val event: SessionEvent
    val step: TranslationStep

    fun addEvent(event: SessionEvent)

    fun moveTo(step: TranslationStep)
}
