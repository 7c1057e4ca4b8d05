package cn.welmezo.logiai

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import cn.welmezo.logiai.stubs.LogiServerStandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the stand-in server, feeds the microphone and drives MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected lateinit var server: LogiServerStandIn
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val storage get() = StorageManager(app)

    /**
     * Reads of 250 ms of audio by the recorder so far.
     */
    protected val micFrames = AtomicInteger()
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private val sources = mutableMapOf<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
    private var loudFramesPerRecording = intArrayOf()

    @Before
    fun startServer() {
        server = LogiServerStandIn()
        System.setProperty("logi.baseUrl", server.baseUrl)
        // Asked on every read; each recording keeps the source it got first.
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) {
                sources.getOrPut(record) { micSource(loudFramesPerRecording.getOrElse(sources.size) { 0 }) }
            }
        }
    }

    @After
    fun tearDown() {
        // Finishing clears each view model, which releases its recorder.
        controllers.forEach { it.get().finish(); it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * Each recording in turn hears speech for its number of frames, then silence.
     */
    protected fun mic(vararg loudFrames: Int) {
        loudFramesPerRecording = loudFrames
    }

    private fun micSource(loudFrames: Int) = object : ShadowAudioRecord.AudioRecordSource {
        private var frame = 0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // A negative count stands for a microphone that has died.
            if (loudFrames < 0) return AudioRecord.ERROR_DEAD_OBJECT
            val loud = frame++ < loudFrames
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = if (loud) (10_000 * sin(i * 0.2)).toInt().toShort() else 0
            }
            // Paced like a real microphone: the clock moves on by the length of the audio read.
            Thread.sleep(25)
            ShadowSystemClock.advanceBy(Duration.ofMillis(sizeInShorts / 16L))
            micFrames.incrementAndGet()
            return sizeInShorts
        }
    }

    /**
     * Every recorder the app has opened, oldest first.
     */
    protected fun microphones(): List<AudioRecord> = synchronized(sources) { sources.keys.toList() }

    protected fun launch(intent: Intent? = null, grantMic: Boolean = true): MainActivity {
        if (grantMic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = newActivity(intent).get()
        waitUntil { activity.requireViewById<View>(R.id.start_pause).isEnabled }
        return activity
    }

    protected fun newActivity(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers += it }

    /**
     * Leaves the app for good, which clears its view model.
     */
    protected fun MainActivity.close() {
        val controller = controllers.single { it.get() === this }
        finish()
        controller.pause().stop().destroy()
        controllers -= controller
    }

    protected fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    protected fun MainActivity.startGuestDemo() {
        click(R.id.guest)
        waitUntil { log().any { it.startsWith("GREETING: ") } }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun MainActivity.click(id: Int) {
        requireViewById<View>(id).performClick()
        idle()
    }

    protected fun MainActivity.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    protected fun MainActivity.shown(id: Int): Boolean = requireViewById<View>(id).isShown

    protected fun MainActivity.type(id: Int, text: String) {
        requireViewById<EditText>(id).setText(text)
        idle()
    }

    /**
     * Each log row as it shows: its title, a colon, its text.
     */
    protected fun MainActivity.log(): List<String> {
        val list = requireViewById<ListView>(R.id.log)
        return (0 until list.adapter.count).map { position ->
            val row = list.adapter.getView(position, null, list)
            "${row.requireViewById<TextView>(android.R.id.text1).text}: ${row.requireViewById<TextView>(android.R.id.text2).text}"
        }
    }

    /**
     * Sends a message in keyboard mode and waits for Logi's reply.
     */
    protected fun MainActivity.send(message: String) {
        if (!shown(R.id.text_input)) click(R.id.keyboard_switch)
        val before = log().size
        type(R.id.text_input, message)
        click(R.id.send)
        waitUntil { log().size > before + 1 && log().last().startsWith("Logi: ") }
    }

    /**
     * Touches the talk button with each action in turn, at once, then lets the app run.
     */
    protected fun MainActivity.touchTalk(vararg actions: Int) {
        for (action in actions) {
            requireViewById<View>(R.id.talk).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        }
        idle()
    }

    /**
     * Holds the talk button for the given number of microphone frames, then lets go with the
     * given action; a move keeps holding on.
     */
    protected fun MainActivity.holdTalk(frames: Int, release: Int = MotionEvent.ACTION_UP) {
        val start = micFrames.get()
        touchTalk(MotionEvent.ACTION_DOWN)
        waitUntil { micFrames.get() >= start + frames }
        touchTalk(release)
    }
}
