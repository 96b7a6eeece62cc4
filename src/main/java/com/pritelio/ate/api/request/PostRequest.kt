package com.pritelio.ate.api.request

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * A form POST (application/x-www-form-urlencoded). Fields are sent in the order they were added,
 * repeated names included; names and values are encoded with the given charset, which also
 * decodes the reply.
 */
class PostRequest(private val url: String, private val charset: String) {

    private val headers = LinkedHashMap<String, String>()
    private val fields = ArrayList<Pair<String, String>>()

    fun addHeader(name: String, value: String): PostRequest {
        headers[name] = value
        return this
    }

    /**
     * A null value is sent as an empty one.
     */
    fun addField(name: String, value: String?): PostRequest {
        fields.add(Pair(name, value ?: ""))
        return this
    }

    /**
     * Sends the request and returns the reply body. A status outside 2xx throws IOException
     * carrying the status.
     */
    @Throws(IOException::class)
    fun execute(): String {
        val body = fields.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, charset) + "=" + URLEncoder.encode(value, charset)
        }.toByteArray(Charset.forName(charset))

        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("HTTP $status ${connection.responseMessage ?: ""}".trim())
            }
            return connection.inputStream.use { String(it.readBytes(), Charset.forName(charset)) }
        } finally {
            connection.disconnect()
        }
    }
}
