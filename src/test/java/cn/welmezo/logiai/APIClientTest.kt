/*
 * Runs the API client against the local test server. One test goes through sign-in: rejected calls
 * before it, a one-time emailed code, validation, and then summary and memory calls. The other
 * starts a demo session and checks chat replies, a voice upload, speech audio and the demo's rate
 * limit. wav builds the small PCM file used for the voice upload.
 */
package cn.welmezo.logiai

import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The client's protocol against the stand-in server, inside the app's Android environment.
 */
class APIClientTest : AppTestBase() {
    private val client by lazy { APIClient() }

    @Test
    fun signInRoundTripAuthorizesTheSession() = runBlocking {
        // Before sign-in, calls that need a session fail as unauthorized.
        assertThrows(UnauthorizedException::class.java) { runBlocking { client.clearHistory() } }
        assertThrows(AuthFailedException::class.java) { runBlocking { client.requestAuthLink("@corp.example") } }
        client.requestAuthLink("ann@corp.example")
        // The code is read from the server's mailbox as the text after the last colon.
        val code = server.mailbox.getValue("ann@corp.example").substringAfterLast(":")
        // Always differs from the real code, so this attempt must fail.
        val wrong = if (code == "000000") "000001" else "000000"
        assertThrows(AuthFailedException::class.java) { runBlocking { client.consumeEmailAuth("ann@corp.example", wrong) } }
        val (email, accountCode) = client.consumeEmailAuth("ann@corp.example", code)
        assertEquals("ann@corp.example", email)
        // A code works once; reusing it is refused.
        assertThrows(AuthFailedException::class.java) { runBlocking { client.consumeEmailAuth(email, code) } }
        assertTrue(client.validateAccount(email, accountCode))
        // The same bootstrap serves the calls after validation.
        client.clearHistory()
        // The summary of "User: hi\nLogi: hello" is "User: hi"; a conversation without a User line
        // makes the server fail.
        assertEquals("User: hi", client.summarizeForMemory("User: hi\nLogi: hello"))
        assertThrows(ServerException::class.java) { runBlocking { client.summarizeForMemory("Logi: hello") } }
        // "one" plus "two" joins with a newline; with maxChars 3 only "two" is kept.
        assertEquals("one\ntwo", client.remember("one", "two"))
        assertEquals("two", client.remember("one", "two", maxChars = 3))
        // A demo start does not reuse the signed-in session's token.
        assertTrue(client.startDemoSession())
        assertTrue(client.isDemo)
    }

    @Test
    fun demoSessionChatsSpeaksAndIsLimited() = runBlocking {
        assertTrue(client.startDemoSession())
        assertTrue(client.isDemo)
        val notes = listOf(Note("1", "milk", "active", 1, 1))
        // One note and the three-character memory "old" show up as "1 notes, 3 memory characters"
        // in the reply.
        val reply = client.chat("hello\nIMAGE_GEN: http://img\nremember: likes tea", "old", notes)
        assertTrue(reply.text, reply.text.contains("1 notes, 3 memory characters"))
        assertEquals(listOf("IMAGE_GEN: http://img"), reply.observations)
        assertEquals("Tools used: IMAGE_GEN", reply.toolStatusMessage)
        assertEquals("old\nlikes tea", reply.ltmUpdate)
        assertNull(reply.transcribedPrompt)

        // Counts user_audio files in the temp directory, so the voice call can be shown to leave
        // none behind.
        val tempFiles = { File(System.getProperty("java.io.tmpdir")).list()!!.count { it.startsWith("user_audio") } }
        val before = tempFiles()
        // 8,000 samples at 16 kHz last 0.5 s, which the transcribed prompt reports.
        val voice = client.processAudioInteraction(wav(8_000), "", emptyList())
        assertEquals("Voice message (0.5 s)", voice.transcribedPrompt)
        assertEquals(before, tempFiles())

        assertEquals("RIFF", String(client.textToSpeech("hi").copyOf(4)))

        // After eighteen further chats the next one is refused with 429 and a retry delay in
        // seconds.
        repeat(18) { client.chat("again", "", emptyList()) }
        val limited = assertThrows(ServerException::class.java) { runBlocking { client.chat("again", "", emptyList()) } }
        assertEquals(429, limited.code)
        assertTrue(limited.message!!, limited.message!!.matches(Regex("Demo limited .* Try again in \\d+ seconds\\.")))
    }

    /**
     * Builds a 16-bit mono 16 kHz PCM WAV of silence; the RIFF size is 36 plus data bytes, so
     * 8,000 samples give 16,036.
     */
    private fun wav(samples: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Writes the value little-endian, low byte first; OutputStream.write keeps only each
        // shifted value's low 8 bits.
        fun int(value: Int, bytes: Int) = repeat(bytes) { out.write(value shr (8 * it)) }
        out.write("RIFF".toByteArray()); int(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(16_000, 4); int(32_000, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(samples * 2, 4); out.write(ByteArray(samples * 2))
        return out.toByteArray()
    }
}
