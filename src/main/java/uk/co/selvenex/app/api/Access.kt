/*
 * Serializable access details where kind defaults to "none_required" and instructions are
 * optional.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Access(
    val kind: String = "none_required",
    val instructions: String? = null
)
