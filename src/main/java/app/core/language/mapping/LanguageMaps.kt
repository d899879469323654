package app.core.language.mapping

object LanguageMaps {
    /**
     * Language tag to the translation service's language code: the tags that the picker offers
     * (TranslateHelper), and the device-default tags that they stand for.
     */
    @JvmField
    val localeToGoogleLanguage: Map<String, String> = mapOf(
        "en" to "en", "en-US" to "en", "en-GB" to "en", "en-AU" to "en", "en-CA" to "en",
        "en-IN" to "en",
        "es" to "es", "es-ES" to "es", "es-US" to "es", "es-MX" to "es", "es-419" to "es",
        "fr" to "fr", "fr-FR" to "fr", "fr-CA" to "fr",
        "de" to "de", "de-DE" to "de", "de-AT" to "de", "de-CH" to "de",
        "it" to "it", "it-IT" to "it",
        "pt" to "pt", "pt-BR" to "pt", "pt-PT" to "pt",
        "nl" to "nl", "nl-NL" to "nl",
        "ru" to "ru", "ru-RU" to "ru",
        "ja" to "ja", "ja-JP" to "ja",
        "ko" to "ko", "ko-KR" to "ko",
        "zh-CN" to "zh-CN", "zh-Hans-CN" to "zh-CN"
    )
}
