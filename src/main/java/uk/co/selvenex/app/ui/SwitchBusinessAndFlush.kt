package uk.co.selvenex.app.ui

import kotlinx.coroutines.CoroutineScope
import uk.co.selvenex.app.data.WorkdayStore

// Switch the active business, then flush the store in the given scope.
internal suspend fun switchBusinessAndFlush(store: WorkdayStore, id: String, scope: CoroutineScope) {
    store.switchBusiness(id)
    // Runs only after switchBusiness returns; if it throws, nothing is flushed.
    store.flush(scope)
}
