/*
 * Delivers one queued sync item to the server by picking the repository call that matches its
 * kind, passing the queue item's id along with each call. The class is itself a suspending
 * function over a pending item. The sent flag records whether any invocation got through its
 * dispatch without an exception. Refusals are shown to the user through the store, and other API
 * failures go back to the caller.
 */
package uk.co.selvenex.app.data

import java.io.File
import java.util.UUID
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.sync.SyncQueue

internal class FlushPendingItem(
    private val store: WorkdayStore,
) :
    suspend (SyncQueue.Pending) -> Unit {
    /** Whether any queued item was delivered. */
    var sent = false
        /**
         * Nothing here clears the flag, so once one invocation succeeds it stays true.
         */
        private set

    override suspend operator fun invoke(pending: SyncQueue.Pending) {
        try {
            // A kind that matches no branch does nothing and still falls through to mark the item
            // as sent.
            when (pending.kind) {
                "visit.start" -> store.repo.start(pending.businessId, pending.target, pending.id)
                "visit.report" -> {
                    // A visit that is no longer in the store is skipped without marking anything as sent.
                    val visit = store.visit(pending.target) ?: return
                    val payload = store.json.decodeFromString(WorkdayStore.ReportPayload.serializer(), pending.payload)
                    val photos = store.work(pending.target).photos
                    // The report carries the values returned by these uploads, so every photo is
                    // uploaded before the report is sent.
                    val mediaIds = photos.map {
                        // Photos without a media id get a stable one derived from the queue item and the path.
                        val id = it.mediaId
                            ?: UUID.nameUUIDFromBytes((pending.id + it.path).toByteArray()).toString()
                        store.repo.uploadPhoto(
                            pending.businessId,
                            pending.target,
                            File(it.path),
                            it.category,
                            id,
                        )
                    }
                    // valueOf throws for any name that is not a Status, and that exception is not
                    // caught here.
                    val outcome = Visit.Status.valueOf(payload.outcome)
                    // With a blank note, a Completed outcome gets the fixed sentence, and any
                    // other outcome reuses the next step as its summary.
                    val summary = payload.note.ifBlank {
                        if (outcome == Visit.Status.Completed) "Attendance completed." else payload.nextStep
                    }
                    val operation = store.repo.report(
                        pending.businessId,
                        visit,
                        outcome,
                        summary,
                        if (outcome == Visit.Status.Completed) "" else payload.nextStep,
                        mediaIds,
                        pending.id,
                    )
                    if (operation.status == "needs_review") {
                        store.setError(
                            "The office is reviewing this attendance (it changed while you were working). Nothing was lost."
                        )
                    }
                }

                "visit.note" -> store.repo.note(pending.businessId, pending.target, pending.payload, pending.id)
                "visit.return" -> {
                    // As with reports, a visit missing from the store returns early and leaves
                    // sent unchanged.
                    val visit = store.visit(pending.target) ?: return
                    // The payload holds two fields joined by "|", such as "a|b", passed to
                    // bookReturn in that order.
                    val parts = pending.payload.split("|")
                    store.repo.bookReturn(pending.businessId, visit, parts[0], parts[1], pending.id)
                }

                "job.complete" -> store.repo.completeJob(pending.businessId, pending.target, pending.id)
            }
            sent = true
        } catch (api: PlumberApi.ApiException) {
            // A 4xx other than timeout, throttling or a pending dependency is a refusal by the
            // server: report it to the user. Everything else is rethrown.
            if (api.status in 400..499 && api.status != 408 && api.status != 429 && api.code != "DEPENDENCY_PENDING") {
                store.setError(
                    "The office couldn’t accept that: ${api.message}"
                )
            } else {
                // Rethrowing skips the sent flag, so the caller sees the item as undelivered.
                throw api
            }
        } catch (refused: LiveRepository.Refused) {
            // A Refused error is reported like a 4xx refusal and does not mark the item as sent.
            store.setError(refused.message)
        }
    }
}
