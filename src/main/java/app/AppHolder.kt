package app

import android.content.Context

/**
 * Holds the application context from start-up: TranslationContentProvider sets it when Android
 * creates the provider, before any activity, and EventReporter reads it.
 */
object AppHolder {
    lateinit var appContext: Context
}
