/*
 * Checks the view model's rules through the running activity and the local server. It covers which
 * sign-in links bring up the start button, how NOTES commands change stored notes and which errors
 * they log, how tool observations become log rows, and how recordings that are too short, silent
 * or cut off by a dead microphone are dropped. Each test launches the screen, often starts the
 * guest demo, and compares log rows or view state.
 */
package cn.welmezo.logiai

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the jobs rest on: sign-in links, notes, tool results and dropped recordings.
 */
class LogiViewModelRulesTest : AppTestBase() {
    @Test
    fun signInLinksNeedAnEmailAndASixDigitCode() {
        val controller = newActivity()
        val activity = controller.get()
        // None of these is accepted as a sign-in link, so the start button stays hidden after
        // each.
        for (link in listOf("/?token=ann@corp.example", "/?token=ann@corp.example:12345", "/?token=a:b:123456")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example$link")))
            idle()
            assertFalse(link, activity.shown(R.id.start_logi))
        }
        // The accepted link's query is the percent-encoded email, a colon and six digits; %40
        // decodes to @.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/?ann%40corp.example:123456")))
        idle()
        assertTrue(activity.shown(R.id.start_logi))
    }

    @Test
    fun notesToolAddsCompletesUpdatesAndDeletesNotesAndReportsErrors() {
        val activity = launch()
        activity.startGuestDemo()
        // Lines run in order: a and b are added, with "operation" and "content" also accepted; a
        // is completed and renamed; b is deleted, so completing it fails. Blank text, a missing
        // update text, an unknown action and non-JSON each log an error, and list logs none.
        activity.send(
            """
            NOTES: {"action":"add","id":"a","text":"milk"}
            NOTES: {"operation":"ADD","id":"b","content":"eggs","status":"odd","createdAt":5}
            NOTES: {"action":"add","text":"  "}
            NOTES: {"action":"complete","id":"a"}
            NOTES: {"action":"update","id":"a","text":"oat milk"}
            NOTES: {"action":"update","id":"a"}
            NOTES: {"action":"list","filter":"completed"}
            NOTES: {"action":"delete","id":"b"}
            NOTES: {"action":"complete","id":"b"}
            NOTES: {"action":"fly"}
            NOTES: not json
            """.trimIndent()
        )
        // Only note a remains, with its new text and completed status.
        val note = storage.getNotes().single()
        assertEquals(listOf("a", "oat milk", "completed"), listOf(note.id, note.text, note.status))
        assertEquals(
            listOf(
                "SYSTEM: Error: 'text' is required to add a note.",
                "SYSTEM: Error: 'id' and 'text' are required to update a note.",
                "SYSTEM: Error: Note with ID b not found.",
                "SYSTEM: Error: Invalid operation or arguments.",
                "SYSTEM: Notes tool error: invalid arguments."
            ),
            activity.log().filter { it.startsWith("SYSTEM: ") }
        )
    }

    @Test
    fun observationsAreRoutedByTheirFirstMarker() {
        val activity = launch()
        activity.startGuestDemo()
        // An IMAGE_GEN with nothing after it adds no row; a CSV without content fails; a CSV with
        // content becomes a row titled by its filename; the last line logs a notes error.
        activity.send(
            """
            IMAGE_GEN:
            IMAGE_GEN_ERROR: quota
            HTML_GEN_ERROR: timeout
            DOWNLOAD_CSV: {"filename":"empty"}
            DOWNLOAD_CSV: {"filename":"Data.CSV","content":"a,b"}
            DOWNLOAD: see NOTES: later
            """.trimIndent()
        )
        // drop(2) skips the greeting and the sent message, and dropLast(1) skips Logi's reply.
        assertEquals(
            listOf(
                "SYSTEM: Image generation failed: quota",
                "SYSTEM: App generation failed: timeout",
                "SYSTEM: CSV download failed: invalid payload.",
                "Data.CSV: a,b",
                "SYSTEM: Notes tool error: invalid arguments."
            ),
            activity.log().drop(2).dropLast(1)
        )
    }

    @Test
    fun shortOrSilentRecordingsAreDropped() {
        val activity = launch()
        activity.startGuestDemo()
        // The first recording hears 100 loud frames, the second silence, and the third gets a dead
        // microphone.
        mic(100, 0, -1)
        // One read of speech is too short and five reads of silence are silent, so the log keeps
        // only its greeting.
        for (reads in listOf(1, 5)) {
            activity.holdTalk(reads)
            waitUntil { activity.requireViewById<View>(R.id.talk).isEnabled }
            assertEquals(1, activity.log().size)
        }

        // A microphone that dies ends the recording while the button is still held.
        activity.touchTalk(MotionEvent.ACTION_DOWN)
        // The label returns to hold-to-talk while the button is still down, showing that the
        // recording ended by itself.
        waitUntil { activity.text(R.id.talk) == activity.getString(R.string.hold_to_talk) }
        activity.touchTalk(MotionEvent.ACTION_UP)
        assertEquals(1, activity.log().size)
    }
}
