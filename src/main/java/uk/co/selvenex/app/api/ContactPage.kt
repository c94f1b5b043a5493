/*
 * Serializable contact page; items and page have no defaults, so decoding requires both.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ContactPage(
    val items: List<ApiContact>,
    val page: PageInfo,
)
