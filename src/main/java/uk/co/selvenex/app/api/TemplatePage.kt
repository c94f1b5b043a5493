/*
 * Bundles a list of ApiTemplate items with their PageInfo as one serializable page of results.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class TemplatePage(
    val items: List<ApiTemplate>,
    val page: PageInfo,
)
