package app.prilalor.stubs

// Part of the stand-in for the app's backend and weather service (see BackendServer.kt): one
// request as the handlers see it, with the query string, url-encoded form and multipart body
// parsed into fields and files.

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * A file part of a multipart body: the name the client gave it, its declared type and its bytes.
 */
internal class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

internal class ParsedRequest(
    val method: String,
    val path: String,
    private val headers: Map<String, String>,
    private val fields: Map<String, List<String>>,
    val files: Map<String, Upload>
) {

    fun header(name: String): String? = headers[name.lowercase()]

    /**
     * The first value sent under the name, trimmed; "" when it was not sent.
     */
    fun field(name: String): String = fields[name]?.firstOrNull()?.trim() ?: ""

    fun has(name: String): Boolean = fields.containsKey(name)

    /**
     * Every value sent under a repeated name such as crop_id[].
     */
    fun values(name: String): List<String> = fields[name].orEmpty().map { it.trim() }

    companion object {

        fun read(exchange: HttpExchange): ParsedRequest {
            val headers = HashMap<String, String>()
            for ((name, values) in exchange.requestHeaders) {
                if (name != null && values.isNotEmpty()) headers[name.lowercase()] = values[0]
            }
            val fields = LinkedHashMap<String, MutableList<String>>()
            val files = LinkedHashMap<String, Upload>()
            exchange.requestURI.rawQuery?.let { parseUrlEncoded(it, fields) }

            val body = exchange.requestBody.use { it.readBytes() }
            val contentType = headers["content-type"] ?: ""
            if (body.isNotEmpty()) {
                when {
                    contentType.startsWith("application/x-www-form-urlencoded", true) ->
                        parseUrlEncoded(String(body, StandardCharsets.UTF_8), fields)
                    contentType.startsWith("multipart/form-data", true) ->
                        parseMultipart(body, boundaryOf(contentType), fields, files)
                }
            }
            return ParsedRequest(exchange.requestMethod.uppercase(), exchange.requestURI.path, headers, fields, files)
        }

        private fun parseUrlEncoded(text: String, fields: MutableMap<String, MutableList<String>>) {
            for (pair in text.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val name = decode(if (eq < 0) pair else pair.substring(0, eq))
                val value = if (eq < 0) "" else decode(pair.substring(eq + 1))
                fields.getOrPut(name) { ArrayList() }.add(value)
            }
        }

        private fun decode(text: String): String = URLDecoder.decode(text, StandardCharsets.UTF_8)

        private fun boundaryOf(contentType: String): String? =
            contentType.split(';').map { it.trim() }
                .firstOrNull { it.startsWith("boundary=", true) }
                ?.substring("boundary=".length)?.trim('"')

        /**
         * Splits the body on "--boundary" lines. Each part's headers end at the first blank line;
         * its content ends at the CRLF before the next delimiter. A part with a filename becomes a
         * file, any other part a text field (OkHttp's empty placeholder part has the name "").
         */
        private fun parseMultipart(
            body: ByteArray, boundary: String?,
            fields: MutableMap<String, MutableList<String>>, files: MutableMap<String, Upload>
        ) {
            if (boundary.isNullOrEmpty()) return
            val delimiter = "--$boundary".toByteArray(StandardCharsets.ISO_8859_1)
            var start = indexOf(body, delimiter, 0)
            while (start >= 0) {
                var partStart = start + delimiter.size
                if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) {
                    break
                }
                if (partStart + 1 < body.size && body[partStart] == '\r'.code.toByte()) partStart += 2
                val next = indexOf(body, delimiter, partStart)
                if (next < 0) break
                var partEnd = next
                if (partEnd >= 2 && body[partEnd - 2] == '\r'.code.toByte() && body[partEnd - 1] == '\n'.code.toByte()) {
                    partEnd -= 2
                }
                val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(StandardCharsets.ISO_8859_1), partStart)
                if (headerEnd in partStart until partEnd + 1) {
                    val headerText = String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8)
                    val content = body.copyOfRange(minOf(headerEnd + 4, partEnd), partEnd)
                    addPart(headerText, content, fields, files)
                }
                start = next
            }
        }

        private fun addPart(
            headerText: String, content: ByteArray,
            fields: MutableMap<String, MutableList<String>>, files: MutableMap<String, Upload>
        ) {
            var name: String? = null
            var fileName: String? = null
            var type = "application/octet-stream"
            for (line in headerText.split("\r\n")) {
                val colon = line.indexOf(':')
                if (colon < 0) continue
                val key = line.substring(0, colon).trim()
                val value = line.substring(colon + 1).trim()
                if (key.equals("Content-Disposition", true)) {
                    name = dispositionParam(value, "name")
                    fileName = dispositionParam(value, "filename")
                } else if (key.equals("Content-Type", true)) {
                    type = value
                }
            }
            if (name == null) return
            if (fileName != null) {
                files[name] = Upload(fileName, type, content)
            } else {
                fields.getOrPut(name) { ArrayList() }.add(String(content, StandardCharsets.UTF_8))
            }
        }

        /**
         * Reads name="…" or filename="…" from a Content-Disposition value, undoing OkHttp's
         * %22 / %0A / %0D escapes.
         */
        private fun dispositionParam(disposition: String, param: String): String? {
            val match = Regex("(?:^|;)\\s*" + param + "=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(disposition)
                ?: return null
            return match.groupValues[1].replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r")
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            var i = maxOf(from, 0)
            val last = data.size - pattern.size
            outer@ while (i <= last) {
                for (j in pattern.indices) {
                    if (data[i + j] != pattern[j]) {
                        i++
                        continue@outer
                    }
                }
                return i
            }
            return -1
        }
    }
}
