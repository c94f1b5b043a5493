/*
 * Holds start and end as plain strings for kotlinx serialization, with no validation of their
 * format.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Slot(val start: String, val end: String)
