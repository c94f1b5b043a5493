package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

/**
 * Reference to a business by its [id] and [name].
 */
@Serializable
data class BusinessRef(
    val id: String,
    val name: String,
)
