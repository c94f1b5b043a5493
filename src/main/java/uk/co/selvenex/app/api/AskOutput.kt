package uk.co.selvenex.app.api

import kotlinx.serialization.Serializable

/** An Ask result, made of its [blocks]. */
@Serializable
data class AskOutput(
    val blocks: List<AskBlock> = emptyList(),
)
