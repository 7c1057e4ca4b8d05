/*
 * Tests NoteSerializer's lenient reading. An older note with id 42, content, status DONE and
 * createdAt "12.9" decodes as id "42", status active and both times 12. A bare note gets empty
 * text, a lowercased status, equal times and an id of createdAt plus 32 hex digits.
 */
package cn.welmezo.logiai

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NoteSerializerTest {
    @Test
    fun readingRulesFillMissingFieldsAndAcceptOlderShapes() {
        val old = Json.decodeFromString(NoteSerializer, """{"id":42,"content":"milk","status":"DONE","createdAt":"12.9"}""")
        assertEquals(Note("42", "milk", "active", 12, 12), old)

        val bare = Json.decodeFromString(NoteSerializer, """{"status":"Completed"}""")
        assertEquals("", bare.text)
        assertEquals("completed", bare.status)
        assertEquals(bare.createdAt, bare.updatedAt)
        assertTrue(bare.id.matches(Regex("${bare.createdAt}-[0-9a-f]{32}")))
    }
}
