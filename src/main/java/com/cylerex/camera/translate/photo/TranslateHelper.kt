package com.cylerex.camera.translate.photo

/** The languages that the picker offers, as comma-separated language tags. */
object TranslateHelper {
    /** Latin-script languages, which the text recognizer reads. */
    const val sourceSupportLanguages = "en,es,fr,de,it,pt"

    const val targetSupportLanguages = "en,es,fr,de,it,pt,nl,ru,ja,ko,zh-CN"
}
