/*
 * Translates one text per call through an HTTP translation service. A Builder collects the source
 * and target codes, the text and the key. The translator keeps a reference to that builder rather
 * than a copy, so changes made to the builder before execute() are still sent. execute()
 * form-encodes the values, POSTs them to the endpoint and returns the first entry of
 * data.translations in the JSON answer.
 */
package com.cylerex.camera.translate.trans

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of a cloud translation REST API: one POST per text, with the API key and the service's
 * language codes. The endpoint is the system property "translator.endpoint", the public service
 * by default.
 */
class HiTranslator private constructor(private val builder: Builder) {

    class Response(val translation: String)

    class Builder(val context: Context) {
        var sourceLanguage = ""
        var targetLanguage = ""
        var text = ""
        var key = ""

        fun setSourceLanguage(sourceLanguage: String) = apply { this.sourceLanguage = sourceLanguage }

        fun setTargetLanguage(targetLanguage: String) = apply { this.targetLanguage = targetLanguage }

        fun setText(text: String) = apply { this.text = text }

        fun setKey(key: String) = apply { this.key = key }

        fun build() = HiTranslator(this)
    }

    /** Throws IOException when the service can't be reached or answers with an error. */
    fun execute(): Response {
        // All five values are URL-encoded as UTF-8. Example: the text "a b" is sent as q=a+b.
        val form = mapOf(
            "q" to builder.text, "source" to builder.sourceLanguage,
            "target" to builder.targetLanguage, "format" to "text", "key" to builder.key
        ).entries.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
        // The property is read on every call, so changing it takes effect on the next request.
        val connection = URL(System.getProperty("translator.endpoint", DEFAULT_ENDPOINT))
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
            val code = connection.responseCode
            // Any status other than 200 throws, with the code and the error body in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                val error = connection.errorStream?.use { String(it.readBytes()) }
                throw IOException("translation failed: HTTP $code $error")
            }
            // A body without data.translations[0].translatedText makes org.json throw
            // JSONException, not IOException.
            val body = JSONObject(connection.inputStream.use { String(it.readBytes()) })
            return Response(
                body.getJSONObject("data").getJSONArray("translations")
                    .getJSONObject(0).getString("translatedText")
            )
        } finally {
            // The connection is disconnected on success and on failure alike.
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_ENDPOINT = "https://translation.googleapis.com/language/translate/v2"
    }
}
