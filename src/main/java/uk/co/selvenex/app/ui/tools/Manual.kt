package uk.co.selvenex.app.ui.tools

// A product manual and the search terms used to find it.
private data class Manual(
    val id: String,
    val brand: String,
    val title: String,
    val detail: String,
    val url: String,
    val terms: String,
)
