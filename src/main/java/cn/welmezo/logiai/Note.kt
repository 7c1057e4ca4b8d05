package cn.welmezo.logiai

import kotlinx.serialization.Serializable

/**
 * Reading tolerates missing fields and coerces unknown status values to active.
 */
@Serializable(with = NoteSerializer::class)
data class Note(
    val id: String,
    val text: String,
    val status: String,  // "active" | "completed"
    val createdAt: Long,  // timestamp in milliseconds
    val updatedAt: Long   // timestamp in milliseconds
)
