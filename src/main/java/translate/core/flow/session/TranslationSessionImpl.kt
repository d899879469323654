/*
 * A session starts at CAMERA_TRANSLATION, INITIALIZE and START_REQUEST_PERMISSION. addEvent and
 * moveTo overwrite the values without any check, and only type can be set directly from outside.
 */
package translate.core.flow.session

import translate.core.flow.SessionEvent
import translate.core.flow.TranslationType
import translate.core.flow.step.TranslationStep

class TranslationSessionImpl : TranslationSession {
    override var type = TranslationType.CAMERA_TRANSLATION
    override var event = SessionEvent.INITIALIZE
        private set
    override var step = TranslationStep.START_REQUEST_PERMISSION
        private set

    override fun addEvent(event: SessionEvent) {
        this.event = event
    }

    override fun moveTo(step: TranslationStep) {
        this.step = step
    }
}
