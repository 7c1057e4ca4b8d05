/*
 * Robolectric tests that drive MainActivity through its views, as a user would, and check the
 * conversation log, the status line, stored values and the intents the activity starts. Most tests
 * first start a guest demo, so log entry 0 is a greeting and the user's first line is entry 1.
 * Results that arrive later are awaited with waitUntil. Values written to storage before a launch
 * shape what that launch shows, so the order of storage writes and launches matters.
 */
package cn.welmezo.logiai

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.Switch
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * One test for each of Logi's jobs, driven through MainActivity.
 */
class MainActivityTest : AppTestBase() {
    /**
     * With nothing stored, the sign-in panel shows and the log stays empty. Credentials written to
     * storage before the second launch are validated on start, which leads to the signed-in
     * greeting and a Ready status.
     */
    @Test
    fun launchValidatesStoredCredentialsOrAsksToSignIn() {
        val signedOut = launch()
        assertTrue(signedOut.shown(R.id.auth_panel))
        assertTrue(signedOut.log().isEmpty())

        val client = APIClient()
        val (email, code) = runBlocking {
            client.requestAuthLink("ann@corp.example")
            client.consumeEmailAuth("ann@corp.example", server.mailbox.getValue("ann@corp.example").substringAfterLast(":"))
        }
        storage.setAuthEmail(email)
        storage.setAuthCode(code)
        val signedIn = launch()
        // Validation finishes asynchronously, so the greeting only appears once the log fills.
        waitUntil { signedIn.log().isNotEmpty() }
        assertEquals(listOf("GREETING: Ask Logi what he can do for you"), signedIn.log())
        assertFalse(signedIn.shown(R.id.auth_panel))
        assertEquals("Ready", signedIn.text(R.id.status))
    }

    /**
     * An empty address is rejected, and the server's failure text is what the error view shows.
     */
    @Test
    fun signInLinkIsRequestedByEmailAndServerErrorsShow() {
        val activity = launch()
        activity.click(R.id.send_link)
        waitUntil { activity.text(R.id.auth_error).isNotEmpty() }
        assertEquals("Invalid email address.", activity.text(R.id.auth_error))

        activity.type(R.id.email_local, "ann")
        activity.click(R.id.send_link)
        waitUntil { activity.text(R.id.status) == "Authentication email sent." }
        assertTrue(server.mailbox.getValue("ann@corp.example").startsWith("https://app-server.example/?token=ann@corp.example:"))
        assertEquals("", activity.text(R.id.auth_error))
    }

    @Test
    fun openingTheSignInLinkAndTappingStartSignsIn() {
        // The controller is kept so that newIntent can later deliver the mailed link to this
        // running activity as an ACTION_VIEW intent, as opening the link would.
        val controller = newActivity()
        val activity = controller.get()
        waitUntil { activity.shown(R.id.auth_panel) }
        activity.type(R.id.email_local, "ann")
        activity.click(R.id.send_link)
        waitUntil { activity.text(R.id.status) == "Authentication email sent." }

        // Delivering the link only arms the Start Logi button. Sign-in completes on the tap, after
        // which the email is saved to storage and both the panel and the button are hidden.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(server.mailbox["ann@corp.example"])))
        waitUntil { activity.shown(R.id.start_logi) }
        assertEquals("Auth link opened. Tap Start Logi to finish.", activity.text(R.id.status))
        activity.click(R.id.start_logi)
        waitUntil { activity.log().isNotEmpty() }
        assertEquals(listOf("GREETING: Ask Logi what he can do for you"), activity.log())
        assertEquals("ann@corp.example", storage.getAuthEmail())
        assertFalse(activity.shown(R.id.auth_panel) || activity.shown(R.id.start_logi))
    }

    /**
     * The demo greeting differs from the signed-in one by stating the daily limit, and the
     * start/pause button reads Pause once the session runs.
     */
    @Test
    fun guestDemoStartsADemoSession() {
        val activity = launch()
        activity.startGuestDemo()
        assertEquals(
            listOf("GREETING: Demo limited to 20 interactions per day.\nSend feedback by asking Logi to do so."),
            activity.log()
        )
        assertEquals("Pause", activity.text(R.id.start_pause))
    }

    @Test
    fun keyboardModeSendsTypedMessages() {
        val activity = launch()
        activity.startGuestDemo()
        activity.click(R.id.keyboard_switch)
        assertTrue(activity.shown(R.id.text_input))
        assertEquals("Keyboard mode enabled. Type your message.", activity.text(R.id.status))

        // A message of only spaces is not sent, so the log keeps just the greeting.
        activity.type(R.id.text_input, "   ")
        activity.click(R.id.send)
        assertEquals(1, activity.log().size)

        // In a fresh demo the reply echoes the text with zero notes and zero memory characters,
        // and sending empties the input.
        activity.send("hello")
        assertEquals(
            listOf("You: hello", "Logi: You said: hello (0 notes, 0 memory characters)"),
            activity.log().drop(1)
        )
        assertEquals("", activity.text(R.id.text_input))
    }

    @Test
    fun pushToTalkSendsTheRecordingAndCancelDropsIt() {
        val activity = launch()
        activity.startGuestDemo()
        mic(100, 100, 100)
        // Letting go within the start beep: the recorder never starts and the button works again.
        activity.touchTalk(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertTrue(activity.requireViewById<View>(R.id.talk).isEnabled)
        // ACTION_CANCEL ends a hold without sending: the button is enabled again and the log still
        // holds only the greeting.
        activity.holdTalk(4, MotionEvent.ACTION_CANCEL)
        waitUntil { activity.requireViewById<View>(R.id.talk).isEnabled }
        assertEquals(1, activity.log().size)

        // A completed hold sends a voice message. The regex expects one digit before and one after
        // the point, such as "You: Voice message (0.5 s)", so the recording must stay under ten
        // seconds.
        activity.holdTalk(5)
        waitUntil { activity.log().size == 3 }
        assertTrue(activity.log()[1], activity.log()[1].matches(Regex("You: Voice message \\(\\d\\.\\d s\\)")))
        assertTrue(activity.log()[2].startsWith("Logi: You said: Voice message"))
        assertEquals("Ready", activity.text(R.id.status))

        // Leaving the app while still holding the button frees the microphone.
        activity.holdTalk(2, MotionEvent.ACTION_MOVE)
        activity.close()
        // The last AudioRecord reaching STATE_UNINITIALIZED shows that the recorder was released
        // when the activity closed mid-hold.
        waitUntil { microphones().last().state == AudioRecord.STATE_UNINITIALIZED }
    }

    /**
     * Turning auto mode on records and sends without the talk button. Three quiet minutes then put
     * Logi to sleep: a system line is logged, the button returns to Start, and a memory summary
     * beginning with the user's voice line is stored.
     */
    @Test
    fun autoModeRecordsByItselfAndSleepsAfterThreeQuietMinutes() {
        val activity = launch()
        activity.startGuestDemo()
        mic(6)
        activity.click(R.id.auto_switch)
        waitUntil { activity.log().size == 3 }
        assertTrue(activity.log()[1].startsWith("You: Voice message"))

        // idleFor advances the main looper's clock, so the inactivity timer fires without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        waitUntil { activity.log().last() == "SYSTEM: Logi is going to sleep due to inactivity." }
        assertEquals("Start", activity.text(R.id.start_pause))
        waitUntil { storage.getString("logi_ltm").orEmpty().startsWith("User: Voice message") }
    }

    @Test
    fun pauseRemembersTheConversationAndStartClearsIt() {
        val activity = launch()
        activity.startGuestDemo()
        activity.send("I like tea")
        activity.click(R.id.keyboard_switch)
        waitUntil { activity.text(R.id.start_pause) == "Pause" }

        activity.click(R.id.start_pause)
        waitUntil { storage.getString("logi_ltm") == "User: I like tea" }
        assertEquals("Start", activity.text(R.id.start_pause))

        // Starting again begins with an empty log, so not even a greeting is expected.
        activity.click(R.id.start_pause)
        waitUntil { activity.text(R.id.start_pause) == "Pause" }
        assertTrue(activity.log().isEmpty())

        // Pausing while still holding the button drops what was said and stays paused.
        mic(100)
        activity.holdTalk(5, MotionEvent.ACTION_MOVE)
        activity.click(R.id.start_pause)
        waitUntil { activity.text(R.id.status) == "Ready" }
        assertTrue(activity.log().isEmpty())
        assertEquals("Start", activity.text(R.id.start_pause))
    }

    @Test
    fun repliesAreSpokenOnTheDeviceOrWithTheServersAudio() {
        val activity = launch()
        activity.startGuestDemo()
        activity.click(R.id.voice_switch)
        // The engine is reported ready by calling the captured init listener with SUCCESS; the
        // reply is spoken after that.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        activity.send("hi")
        waitUntil { shadowOf(tts).lastSpokenText != null }
        assertEquals("You said: hi (0 notes, 0 memory characters)", shadowOf(tts).lastSpokenText)
        activity.finish()

        // Turning local speech off before the next launch makes the reply play from audio files
        // instead. The media info provider runs when the player receives its source, and at that
        // moment it reads the one .wav in the cache.
        storage.setBool("logi_use_local_tts", false)
        var played = ByteArray(0)
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played = app.cacheDir.listFiles()!!.single { it.name.endsWith(".wav") }.readBytes()
            // A 500 ms duration with no preparation delay lets playback finish, so the status can
            // return to Ready.
            ShadowMediaPlayer.MediaInfo(500, 0)
        }
        val serverVoice = launch()
        serverVoice.startGuestDemo()
        serverVoice.send("hi")
        waitUntil { played.isNotEmpty() && serverVoice.text(R.id.status) == "Ready" }
        // A WAV file opens with the ASCII tag RIFF.
        assertEquals("RIFF", String(played.copyOf(4)))
    }

    @Test
    fun toolResultsShowAsEntriesThatOpenOrHandOnTheirContent() {
        val activity = launch()
        activity.startGuestDemo()
        // Entries 2 to 6 follow the observations in order. NOTES adds no entry of its own and only
        // stores the note, and PURGE_MEMORY shows as a system line.
        activity.send(
            """
            IMAGE_GEN: https://img.example/cat.png
            HTML_GEN: https://apps.example/game
            DOWNLOAD_CSV: {"filename":"hours","content":"day,hours\nmon,8"}
            DOWNLOAD: plain notes
            NOTES: {"action":"add","id":"n1","text":"buy milk"}
            System observation: PURGE_MEMORY
            """.trimIndent()
        )
        val log = activity.log()
        assertEquals("IMAGE_GEN: Tap to view image", log[2])
        assertEquals("HTML_GEN: Tap to view app", log[3])
        // DOWNLOAD_CSV's filename gets a .csv extension and its content. A plain DOWNLOAD gets a
        // generated name of the form Logi-download-<digits>.txt.
        assertEquals("hours.csv: day,hours\nmon,8", log[4])
        assertTrue(log[5].matches(Regex("Logi-download-\\d+\\.txt: plain notes")))
        assertEquals("SYSTEM: Long-term memory purged.", log[6])
        assertEquals(listOf("buy milk"), storage.getNotes().map { it.text })
        assertEquals("Tools used: IMAGE_GEN, HTML_GEN, DOWNLOAD_CSV, DOWNLOAD, NOTES, PURGE_MEMORY", activity.text(R.id.status))

        // Item 2 opens the image URL with ACTION_VIEW. Item 4, the CSV, starts an intent wrapping
        // an ACTION_SEND whose text is the content and whose title is the file name.
        val list = activity.requireViewById<ListView>(R.id.log)
        list.performItemClick(null, 2, 0)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://img.example/cat.png", view.dataString)
        list.performItemClick(null, 4, 0)
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("day,hours\nmon,8", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("hours.csv", send.getStringExtra(Intent.EXTRA_TITLE))

        // The stored note goes out with the next message, so the reply now counts 1 note.
        activity.send("again")
        assertTrue(activity.log().last().contains("(1 notes,"))
    }

    @Test
    fun longTermMemoryIsKeptSentAndPurged() {
        val activity = launch()
        activity.startGuestDemo()
        // Only the text after "remember: " is stored. "likes tea" is 9 characters, which is the
        // count reported with the next message.
        activity.send("remember: likes tea")
        assertEquals("likes tea", storage.getString("logi_ltm"))
        activity.send("hello")
        assertTrue(activity.log().last().endsWith("(0 notes, 9 memory characters)"))

        // The purge observation removes logi_ltm entirely, so the next reply counts 0 memory
        // characters again.
        activity.send("System observation: PURGE_MEMORY")
        assertEquals(null, storage.getString("logi_ltm"))
        activity.send("hello")
        assertTrue(activity.log().last().endsWith("(0 notes, 0 memory characters)"))
    }

    /**
     * The clipboard labels the user's line "User:" rather than the "You:" used in the log, puts
     * one turn on each line, and leaves out the greeting.
     */
    @Test
    fun copyPutsTheConversationOnTheClipboard() {
        val activity = launch()
        activity.startGuestDemo()
        activity.send("hello")
        activity.click(R.id.copy)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(
            "User: hello\nLogi: You said: hello (0 notes, 0 memory characters)",
            clipboard.primaryClip!!.getItemAt(0).text
        )
    }

    @Test
    fun microphonePermissionIsAskedAndItsAnswerHandled() {
        val mic = arrayOf(Manifest.permission.RECORD_AUDIO)
        // Launching without the microphone grant makes the activity request RECORD_AUDIO at once.
        val denied = launch(grantMic = false)
        assertEquals(mic.toList(), shadowOf(denied).lastRequestedPermission.requestedPermissions.toList())
        denied.startGuestDemo()
        // The answer is delivered by hand with request code 1. A denial is reported in the status
        // and keeps the talk button disabled.
        denied.onRequestPermissionsResult(1, mic, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Mic permission denied.", denied.text(R.id.status))
        assertFalse(denied.requireViewById<View>(R.id.talk).isEnabled)
        denied.finish()

        val granted = launch(grantMic = false)
        granted.startGuestDemo()
        // The grant is made in the shadow application as well as in the result, so the permission
        // state and the delivered answer agree.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        granted.onRequestPermissionsResult(1, mic, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { granted.requireViewById<View>(R.id.talk).isEnabled }
        assertEquals("Ready", granted.text(R.id.status))
    }

    @Test
    fun modesAreKeptAcrossLaunches() {
        val first = launch(grantMic = false)
        first.click(R.id.auto_switch)
        first.click(R.id.voice_switch)
        first.click(R.id.keyboard_switch)
        first.finish()

        val second = launch(grantMic = false)
        assertTrue(second.requireViewById<Switch>(R.id.auto_switch).isChecked)
        assertTrue(second.requireViewById<Switch>(R.id.voice_switch).isChecked)
        assertTrue(second.shown(R.id.text_input))
        second.startGuestDemo()
        assertEquals("Keyboard mode enabled. Type your message.", second.text(R.id.status))
        assertEquals("Start", second.text(R.id.start_pause))
    }
}
