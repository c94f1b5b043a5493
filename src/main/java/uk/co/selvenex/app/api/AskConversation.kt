/*
 * Serializable conversation reference that holds only a string id.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AskConversation(val id: String)
