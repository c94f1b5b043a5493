/*
 * Serializable invoice record with a version number and amounts in pence.
 */
package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/**
 * Id, version and state are required; pence totals default to zero.
 */
@Serializable data class ApiInvoice(val id: String, val version: Long, val state: String, val number: String? = null, val totalPence: Long = 0, val balancePence: Long = 0, val paymentStatus: String? = null)
