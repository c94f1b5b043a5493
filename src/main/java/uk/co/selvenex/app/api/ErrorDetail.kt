/*
 * Serializable error payload whose four text fields are all optional, so any that are absent
 * decode as null.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetail(
    val code: String? = null,
    val message: String? = null,
    val title: String? = null,
    val detail: String? = null
)
