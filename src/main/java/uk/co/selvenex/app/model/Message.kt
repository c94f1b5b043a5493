/*
 * Serializable message holding its text and the fromMe flag; both fields have no default, so
 * decoding requires them.
 */
package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Message(val fromMe:Boolean,val text:String)
