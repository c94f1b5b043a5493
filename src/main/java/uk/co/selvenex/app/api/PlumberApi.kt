package uk.co.selvenex.app.api

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import uk.co.selvenex.app.auth.GoogleAuth

/**
 * The office API over HTTP. Every call carries the signed-in user's ID token; a command carries its
 * idempotency key as a header. A non-2xx answer is read as a [Problem] and thrown as [ApiException];
 * a network failure stays an IOException.
 */
class PlumberApi(private val baseUrl: String) {

    private val json = Json { ignoreUnknownKeys = true }

    /** The office refused a request: the HTTP [status] and the office's error [code] and message. */
    class ApiException(val status: Int, val code: String?, message: String) : Exception(message)

    suspend fun <T> get(path: String, serializer: KSerializer<T>, params: Map<String, String> = emptyMap()): T =
        json.decodeFromString(serializer, send("GET", url(path, params), null, null))

    /** One page of a list: its items and the token of the next page, if any. */
    suspend fun <T> getPage(base: String, path: String, cursor: String?, itemSerializer: KSerializer<T>): Pair<List<T>, String?> {
        val page = get("$base$path", JsonObject.serializer(), listOfNotNull(cursor?.let { "pageToken" to it }).toMap())
        val items = json.decodeFromJsonElement(ListSerializer(itemSerializer), page.getValue("items"))
        val info = page["page"]?.let { json.decodeFromJsonElement(PageInfo.serializer(), it.jsonObject) } ?: PageInfo()
        return items to info.nextPageToken
    }

    suspend fun post(path: String, body: JsonObject, idempotencyKey: String? = null): OperationReceipt =
        postFor(path, body, idempotencyKey, OperationReceipt.serializer())

    suspend fun <T> postFor(path: String, body: JsonObject, idempotencyKey: String?, serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, send("POST", url(path, emptyMap()), body.toString().toByteArray(), idempotencyKey))

    /** Uploads bytes to a ticket's URL with the headers the ticket requires. */
    suspend fun putBytes(url: String, headers: Map<String, String>, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "PUT"
                conn.doOutput = true
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                conn.outputStream.use { it.write(bytes) }
                read(conn)
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun url(path: String, params: Map<String, String>): String =
        baseUrl.trimEnd('/') + path + if (params.isEmpty()) "" else
            params.entries.joinToString("&", "?") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

    private suspend fun send(method: String, url: String, body: ByteArray?, idempotencyKey: String?): String {
        val token = GoogleAuth.idToken()
        return withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Accept", "application/json")
                idempotencyKey?.let { conn.setRequestProperty("Idempotency-Key", it) }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body) }
                }
                read(conn)
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun read(conn: HttpURLConnection): String {
        val status = conn.responseCode
        if (status in 200..299) return conn.inputStream.bufferedReader().use { it.readText() }
        val text = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val error = runCatching { json.decodeFromString(Problem.serializer(), text).error }.getOrNull()
        throw ApiException(status, error?.code, error?.message ?: "The office answered $status.")
    }
}
