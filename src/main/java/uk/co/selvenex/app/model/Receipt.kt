/*
 * Holds three strings, title, detail and at, as a kotlinx-serializable data class with value-based
 * equality.
 */
package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Receipt(val title: String, val detail: String, val at: String)
