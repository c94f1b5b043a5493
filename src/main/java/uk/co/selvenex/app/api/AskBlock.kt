/*
 * Serializable content block made of a required type string plus optional text, title, one record
 * or a record list.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, input may leave out every field except type.
 */
@Serializable
data class AskBlock(
    val type: String,
    val text: String? = null,
    val title: String? = null,
    val records: List<AskRecord> = emptyList(),
    val record: AskRecord? = null
)
