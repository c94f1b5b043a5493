package uk.co.selvenex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Detail screens are data classes, so two with the same id compare equal.
 */
sealed interface Screen {
    data object Jobs : Screen
    data object Office : Screen
    data object Me : Screen
    data class Ongoing(val id: String) : Screen
    data class Sign(val id: String) : Screen
    data class Document(val id: String) : Screen
    data class Visit(val id: String) : Screen
    data class Review(val id: String) : Screen
    /** Full-screen tool pages; [page] defaults to "". */
    data class Tools(val page: String = "") : Screen
}

/** Opens a tab: the stack holds that screen alone. */
internal fun SnapshotStateList<Screen>.tab(s: Screen) {
    clear()
    add(s)
}
