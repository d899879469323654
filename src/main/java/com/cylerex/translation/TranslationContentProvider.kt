/*
 * A content provider that serves no data and is used only to capture the application context at
 * startup: onCreate stores it in AppHolder.appContext when running on the main looper. All five
 * data calls (query, getType, insert, delete and update) answer with null or zero.
 */
package com.cylerex.translation

import app.AppHolder

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper

class TranslationContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Throws a NullPointerException if the provider has no context at this point.
        val androidContext = context!!
        // The context is only stored when the provider is created on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppHolder.appContext = androidContext
        }
        // Reports the provider as loaded even when the context was not stored.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        return 0
    }
}
