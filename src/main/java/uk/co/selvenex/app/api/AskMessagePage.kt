package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * A message-thread page: the messages in [items] plus paging info.
 */
@Serializable
data class AskMessagePage(
    val items: List<AskMessage>,
    val page: PageInfo = PageInfo(),
)
