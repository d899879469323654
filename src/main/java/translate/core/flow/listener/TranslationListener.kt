/*
 * Receives the sessions that TranslationHandler.dispatch routes by their type and event.
 */
package translate.core.flow.listener

import translate.core.flow.session.TranslationSession

interface TranslationListener {
    fun onTranslationStateChanged(session: TranslationSession)
}
