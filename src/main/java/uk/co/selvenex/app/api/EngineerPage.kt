/*
 * Holds one page of ApiEngineer items together with its PageInfo, encoded and decoded as one
 * object.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

@Serializable data class EngineerPage(val items: List<ApiEngineer>, val page: PageInfo)
