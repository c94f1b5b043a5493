/*
 * Serializable record pairing a list of ApiJob items with the PageInfo for that page.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class JobPage(
    val items: List<ApiJob>,
    val page: PageInfo,
)
