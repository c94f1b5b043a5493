package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** A page of visits with its paging info. */
@Serializable
data class VisitPage(
    val items: List<ApiVisit>,
    val page: PageInfo,
)
