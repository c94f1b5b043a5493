package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

/**
 * An asset. [name] is mandatory; the rest are optional and default to empty.
 */
@Serializable
data class Asset(
    val name: String,
    val model: String = "",
    val pressure: String = "",
    val co: String = "",
    val ratio: String = "",
)
