/*
 * Flow types; CAMERA_TRANSLATION, the only value, is every new session's type.
 */
package translate.core.flow

enum class TranslationType {
    CAMERA_TRANSLATION
}
