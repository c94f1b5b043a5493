package uk.co.selvenex.app.ui

import uk.co.selvenex.app.data.WorkdayStore

// Create a test visit, record any failure on the store, then reload live data.
internal suspend fun createTestVisitAndReload(store: WorkdayStore) {
    runCatching { store.createTestVisit() }.onFailure { store.setError(it.message) }
    // Reload runs even when creation fails, since runCatching keeps the error from propagating.
    store.loadLive()
}
