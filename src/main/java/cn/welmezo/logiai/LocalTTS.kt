/*
 * Wraps the platform TextToSpeech engine so that speaking can be awaited from a coroutine. Engine
 * start-up is recorded in a deferred that every speak awaits first, so a speak issued before the
 * engine is ready waits, and a failed start throws. Each utterance gets a fresh random id. The
 * progress listener resolves only the deferred whose id matches the latest one, so callbacks for a
 * flushed earlier utterance change nothing. stop completes the current deferred normally, which
 * lets a pending speak return without error.
 */
package cn.welmezo.logiai

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

/**
 * The device's text-to-speech engine. speak suspends until the utterance is done or stop is
 * called.
 */
class LocalTTS(context: Context) {
    private val initialized = CompletableDeferred<Boolean>()
    private val textToSpeech = TextToSpeech(context) { status ->
        initialized.complete(status == TextToSpeech.SUCCESS)
    }
    private var utteranceId: String? = null
    private var utteranceDone: CompletableDeferred<Unit>? = null

    init {
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit

            override fun onDone(id: String?) {
                if (id == utteranceId) utteranceDone?.complete(Unit)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(id: String?) {
                if (id == utteranceId) {
                    utteranceDone?.completeExceptionally(IllegalStateException("Speech failed."))
                }
            }
        })
    }

    suspend fun speak(text: String) {
        if (!initialized.await()) throw IllegalStateException("Text-to-speech engine failed to start.")
        val id = UUID.randomUUID().toString()
        val done = CompletableDeferred<Unit>()
        utteranceId = id
        utteranceDone = done
        // QUEUE_FLUSH drops whatever is still queued or speaking before this text starts; a
        // non-SUCCESS result throws at once instead of waiting.
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            throw IllegalStateException("Speech failed.")
        }
        done.await()
    }

    fun stop() {
        textToSpeech.stop()
        utteranceDone?.complete(Unit)
    }

    fun shutdown() {
        stop()
        textToSpeech.shutdown()
    }
}
