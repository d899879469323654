package translate.core.flow.step

/** The start-up steps, in the order a session takes them. */
enum class TranslationStep {
    START_REQUEST_PERMISSION,
    CHECK_EVN,
    PREVIEW
}
