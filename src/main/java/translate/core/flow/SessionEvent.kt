/*
 * Session events; INITIALIZE, the only value, is a new session's event.
 */
package translate.core.flow

enum class SessionEvent {
    INITIALIZE
}
