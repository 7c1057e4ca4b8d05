/*
 * Writes the given audio bytes to a temporary WAV file in the cache directory and plays it with a
 * MediaPlayer. The caller stays suspended until playback completes, fails or is stopped. The
 * player and the deferred that play awaits are shared fields. stop releases the player and
 * completes that deferred, which lets a waiting play return normally. Each play first stops any
 * earlier one, so at most one player is held at a time.
 */
package cn.welmezo.logiai

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays the server's WAV audio. play suspends until playback ends or stop is called.
 */
class AudioPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var playbackDone: CompletableDeferred<Unit>? = null

    suspend fun play(audioData: ByteArray) {
        stop()
        val file = withContext(Dispatchers.IO) {
            File.createTempFile("logi_tts", ".wav", context.cacheDir).apply { writeBytes(audioData) }
        }
        val done = CompletableDeferred<Unit>()
        playbackDone = done
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setOnCompletionListener { done.complete(Unit) }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; await below then throws this exception out of play.
            player.setOnErrorListener { _, what, _ ->
                done.completeExceptionally(IllegalStateException("Playback failed ($what)."))
                true
            }
            player.setDataSource(file.absolutePath)
            player.prepare()
            player.start()
            done.await()
        } finally {
            // A newer play call may already own the player; only this call's one is released.
            if (playbackDone === done) stop()
            withContext(Dispatchers.IO) { file.delete() }
        }
    }

    fun stop() {
        mediaPlayer?.release()
        mediaPlayer = null
        playbackDone?.complete(Unit)
        playbackDone = null
    }
}
