/*
 * Serializable postal address where only line1 must be supplied and every other field has a
 * default.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Address(
    val line1: String,
    val line2: String? = null,
    val town: String = "",
    val postcode: String = ""
)
