/*
 * Pairs a category string with an integer minimum count; both fields are required when decoding.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable data class Evidence(val category: String, val minimumCount: Int)
