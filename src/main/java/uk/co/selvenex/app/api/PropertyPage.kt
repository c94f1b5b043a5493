package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** Page envelope: items + page info. */
@Serializable data class PropertyPage(
    val items: List<ApiProperty>,
    val page: PageInfo,
)
