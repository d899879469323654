// Stand-in for the cloud translation service that HiTranslator calls (not reachable here): a small
// HTTP server on this machine that answers its requests, handing the text on to Debian's apertium
// (apertium, apertium-eng-spa). A language pair that apertium lacks gets an error answer.
package translation.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

object TranslationServer {
    const val PATH = "/language/translate/v2"

    class Request(val source: String, val target: String, val text: String)

    /** What was asked for, in the order it came. */
    val received = CopyOnWriteArrayList<Request>()

    private var server: HttpServer? = null

    /**
     * Starts the server on a free loopback port, once, and points HiTranslator at it through the
     * system property translator.endpoint.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext(PATH) { exchange -> exchange.use { handle(it) } }
            start()
            System.setProperty("translator.endpoint", "http://127.0.0.1:${address.port}$PATH")
        }
    }

    private fun handle(exchange: HttpExchange) {
        val form = String(exchange.requestBody.readBytes()).split('&').filter { it.isNotEmpty() }
            .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val texts = form.filter { it.first == "q" }.map { it.second }
        val source = form.firstOrNull { it.first == "source" }?.second.orEmpty()
        val target = form.firstOrNull { it.first == "target" }?.second.orEmpty()
        texts.mapTo(received) { Request(source, target, it) }
        val pair = iso3(source) + "-" + iso3(target)
        val translations = JSONArray()
        for (text in texts) {
            val translated = apertium(pair, text)
                ?: return answer(exchange, 400, JSONObject().put("error",
                    JSONObject().put("code", 400).put("message", "language pair $source-$target not supported")))
            translations.put(JSONObject().put("translatedText", translated))
        }
        answer(exchange, 200, JSONObject().put("data", JSONObject().put("translations", translations)))
    }

    private fun iso3(code: String) =
        runCatching { Locale.forLanguageTag(code).isO3Language }.getOrNull().orEmpty().ifEmpty { code }

    /** The translation, or null when apertium has no such pair (or is not installed). */
    private fun apertium(pair: String, text: String): String? {
        val process = try {
            ProcessBuilder("apertium", "-u", pair).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            return null
        }
        process.outputStream.use { it.write(text.toByteArray()) }
        val out = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) return null
        return out.trimEnd()
    }

    private fun answer(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
