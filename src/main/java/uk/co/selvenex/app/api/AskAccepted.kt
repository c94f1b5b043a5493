/*
 * Serializable wrapper that carries exactly one AskRequest.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AskAccepted(val request: AskRequest)
