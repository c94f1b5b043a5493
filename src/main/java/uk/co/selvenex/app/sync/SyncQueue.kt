package uk.co.selvenex.app.sync

import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Durable queue of writes made while offline, persisted to [file] so nothing
 * is lost if the app is killed between a write and signal returning.
 *
 * Writes are applied in order when [flush] is called and removed only once
 * sending succeeds — a failed write stays queued rather than being dropped.
 */
class SyncQueue(private val file: File) {

    @Serializable
    data class Pending(
        val id: String,
        val kind: String,
        val target: String,
        val createdAtMillis: Long,
        val payload: String = "",
        val businessId: String = "",
    )

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Must stay below json, because load() reads it during construction.
     */
    private val items = load().toMutableList()

    val pending: List<Pending>
        get() = items.toList()

    fun enqueue(kind: String, target: String, payload: String = "", businessId: String = "") {
        items += Pending(
            id = UUID.randomUUID().toString(),
            kind = kind,
            target = target,
            createdAtMillis = System.currentTimeMillis(),
            payload = payload,
            businessId = businessId,
        )
        save()
    }

    /**
     * Applies queued writes in order, stopping at the first failure so ordering
     * is preserved and the failed op stays queued.
     */
    suspend fun flush(send: suspend (Pending) -> Unit) {
        while (items.isNotEmpty()) {
            try {
                send(items.first())
            } catch (_: Exception) {
                return
            }
            // The op is removed only after send returns. If the app is killed before save(), that
            // op is sent again on the next flush.
            items.removeAt(0)
            save()
        }
    }

    fun clear() {
        items.clear()
        save()
    }

    /**
     * Discards the head op without sending it.
     */
    fun dropFirst() {
        if (items.isNotEmpty()) {
            items.removeAt(0)
            save()
        }
    }

    private fun load(): List<Pending> {
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString(file.readText())
        } catch (_: Throwable) {
            // A missing or unreadable file starts an empty queue.
            emptyList()
        }
    }

    private fun save() {
        file.parentFile?.mkdirs()
        // Writing to a temp file and then renaming means a half-written save never replaces the
        // existing queue file.
        val tmp = File("${file.path}.tmp")
        tmp.writeText(json.encodeToString(items.toList()))
        // renameTo can fail when the target already exists, so the old file is deleted and the
        // rename retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
