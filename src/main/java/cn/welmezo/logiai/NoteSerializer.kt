/*
 * Converts Note to and from JSON, reading leniently and writing all five fields exactly as stored.
 * Deserialize reads the whole value as a JSON tree and pulls each field through small helpers that
 * accept strings or numbers. Missing or malformed fields get defaults: a generated id, text from
 * "content" or else empty, status "active", createdAt set to now and updatedAt set to createdAt.
 * Both directions work only through JSON encoders and decoders; any other format throws
 * SerializationException.
 */
package cn.welmezo.logiai

import java.util.Locale
import java.util.UUID

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

object NoteSerializer : KSerializer<Note> {
    /**
     * Lists the five fields in the order serialize writes them; deserialize reads the JSON tree
     * directly rather than walking this descriptor.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Note") {
        element("id", String.serializer().descriptor)
        element("text", String.serializer().descriptor)
        element("status", String.serializer().descriptor)
        element("createdAt", Long.serializer().descriptor)
        element("updatedAt", Long.serializer().descriptor)
    }

    override fun deserialize(decoder: Decoder): Note {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("NoteSerializer only supports JSON")
        val jsonElement = jsonDecoder.decodeJsonElement()
        val obj = jsonElement as? JsonObject
            ?: throw SerializationException("Expected JSON object for Note")
        // Read once so a generated id and a defaulted createdAt carry the same timestamp.
        val now = System.currentTimeMillis()
        val id = stringOrNumber(obj["id"]) ?: generateFallbackNoteId(now)
        val text = stringValue(obj["text"])
            ?: stringValue(obj["content"])
            ?: ""
        // Case-insensitive with only two accepted values: "COMPLETED" becomes "completed", while
        // "done", null or a missing key all become "active".
        val status = stringValue(obj["status"])
            ?.lowercase(Locale.ROOT)
            .orEmpty()
            .let { if (it == "completed" || it == "active") it else "active" }
        val createdAt = longValue(obj["createdAt"]) ?: now
        // With both timestamps missing, both equal now, so updatedAt never falls back to a
        // different time than createdAt.
        val updatedAt = longValue(obj["updatedAt"]) ?: createdAt
        return Note(
            id = id,
            text = text,
            status = status,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }

    override fun serialize(encoder: Encoder, value: Note) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("NoteSerializer only supports JSON")
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                put("id", JsonPrimitive(value.id))
                put("text", JsonPrimitive(value.text))
                put("status", JsonPrimitive(value.status))
                put("createdAt", JsonPrimitive(value.createdAt))
                put("updatedAt", JsonPrimitive(value.updatedAt))
            }
        )
    }

    private fun stringValue(element: JsonElement?): String? {
        return when (element) {
            is JsonPrimitive -> element.contentOrNull
            else -> null
        }
    }

    /**
     * A JSON number id such as 42 yields its text "42"; JSON null or a non-primitive gives null,
     * so the caller generates an id.
     */
    private fun stringOrNumber(element: JsonElement?): String? {
        return when (element) {
            is JsonPrimitive -> element.contentOrNull
                ?: element.intOrNull?.toString()
                ?: element.doubleOrNull?.toLong()?.toString()
            else -> null
        }
    }

    private fun longValue(element: JsonElement?): Long? {
        return when (element) {
            is JsonPrimitive -> longOrNullCompat(element)
            else -> null
        }
    }

    /**
     * Tries exact long text first, then int, then double truncated: "1.7e12" fails toLongOrNull
     * but parses as a double and becomes 1700000000000, and 123.9 becomes 123.
     */
    private fun longOrNullCompat(value: JsonPrimitive): Long? {
        return value.contentOrNull?.toLongOrNull()
            ?: value.intOrNull?.toLong()
            ?: value.doubleOrNull?.toLong()
    }

    /**
     * Result looks like "<millis>-<32 lowercase hex chars>", the UUID with its dashes removed.
     */
    private fun generateFallbackNoteId(now: Long): String {
        val rand = UUID.randomUUID().toString()
            .replace("-", "")
            .lowercase(Locale.ROOT)
        return "$now-$rand"
    }
}
