/*
 * Holds an id and a label as a kotlinx-serializable data class, with value-based equality and
 * copy.
 */
package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Pending(val id: String, val label: String)
