/*
 * Pairs two raw strings, startsAt and endsAt, serializable via kotlinx, with no parsing or checks.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(val startsAt: String, val endsAt: String)
