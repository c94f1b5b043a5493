/*
 * Wraps one engineer identifier string in a kotlinx-serializable data class, keyed "engineerId".
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Assignment(
    val engineerId: String,
)
