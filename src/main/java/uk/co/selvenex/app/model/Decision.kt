/*
 * Serializable decision record; when decoding, absent fields take defaults: status "needs",
 * version 1, amount 0.0, null reply and visitId.
 */
package uk.co.selvenex.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Decision(
    val id:String,val type:String,val status:String="needs",
    val version:Int=1,val reply:String?=null,val visitId:String?=null,val amount:Double=0.0
)
