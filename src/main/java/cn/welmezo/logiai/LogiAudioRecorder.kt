/*
 * Records 16 kHz mono 16-bit microphone audio on a background coroutine and hands the caller a WAV
 * byte array plus a LogiRecordingInfo on the main thread. startRecording replaces any earlier
 * session, builds an AudioRecord, stores a RecordingSession and launches a read loop that passes
 * each chunk to handleChunk, which appends little-endian bytes and updates loudness, the adaptive
 * silence threshold and the voice-activity state. The loop ends on a read error, at the 30 s cap,
 * or after 1.5 s of silence following speech when VAD is on; stopRecording ends it from outside.
 * Both routes meet in finalizeSession, whose compareAndSet lets a session's completion be posted
 * at most once, while setup failures post an empty array instead.
 */
package cn.welmezo.logiai

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LogiAudioRecorder {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope or the other sessions'
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by AudioRecord, the WAV header and the byte rate: 16000 samples × 2 bytes = 32000
     * bytes per second.
     */
    private val sampleRate = 16000
    private val silenceThreshold = -50f
    private val speechThreshold = -35f
    private val baselineWindowMs = 100L
    /**
     * The calibrated threshold is the baseline average plus this offset, clamped to the two limits
     * below: -58 gives -53, -70 gives -60, -25 gives -35.
     */
    private val baselineSilenceOffset = 5f
    private val minAdaptiveSilenceThreshold = -60f
    private val maxAdaptiveSilenceThreshold = -35f
    private val maxSilenceDurationMs = 1500L
    /**
     * Checked only after each chunk, so a recording can run past this by up to one frame.
     */
    internal val maxRecordingDurationMs = 30_000L
    /**
     * averagePowerDb can go lower, to -180 for an all-zero chunk, so a silent session still
     * reports -160 as its maximum.
     */
    private val emptyPower = -160f

    /**
     * finalizeSession clears this only while it still points at the session being finalized.
     */
    private var session: RecordingSession? = null

    fun startRecording(useVAD: Boolean, completion: (ByteArray, LogiRecordingInfo) -> Unit) {
        // Finalizes the previous session asynchronously, so its completion still receives its
        // audio.
        stopRecording()

        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code when these parameters are unsupported.
        if (minBufferSize <= 0) {
            deliverEmptyRecording(useVAD, completion)
            return
        }

        // minBufferSize is in bytes, so halving gives 16-bit samples; 1600 samples is 100 ms. For
        // example, 1280 bytes gives 640 samples, so frameSize is 1600 and the buffer is 3200
        // bytes.
        val frameSize = max(1600, minBufferSize / 2)
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minBufferSize, frameSize * 2)
            )
        } catch (_: Throwable) {
            null
        }
        // A constructed AudioRecord can still be uninitialized and must be released.
        if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { recorder?.release() }
            deliverEmptyRecording(useVAD, completion)
            return
        }

        val newSession = RecordingSession(
            audioRecord = recorder,
            completion = completion,
            useVAD = useVAD,
            createdAtMs = System.currentTimeMillis()
        )
        session = newSession

        val started = runCatching {
            recorder.startRecording()
            // startRecording can return without throwing yet leave the recorder stopped, so the
            // state is checked.
            recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING
        }.getOrDefault(false)

        if (!started) {
            session = null
            runCatching { recorder.release() }
            deliverEmptyRecording(useVAD, completion)
            return
        }

        newSession.job = scope.launch {
            val buffer = ShortArray(frameSize)
            while (!newSession.stopRequested.get()) {
                val readCount = recorder.read(buffer, 0, buffer.size)
                // Any error code, such as a dead object, ends the session; zero is read again.
                if (readCount < 0) {
                    finalizeSession(newSession)
                    break
                }
                if (readCount > 0) {
                    // Only the filled part of the reused buffer is passed on.
                    val frame = buffer.copyOf(readCount)
                    handleChunk(newSession, frame)

                    // Counted from before recorder.startRecording, so start latency is included.
                    val elapsedMs = System.currentTimeMillis() - newSession.createdAtMs
                    if (elapsedMs >= maxRecordingDurationMs) {
                        finalizeSession(newSession)
                        break
                    }
                    if (useVAD && shouldStopForSilence(newSession)) {
                        finalizeSession(newSession)
                        break
                    }
                }
            }
        }
    }

    fun stopRecording() {
        val current = session ?: return
        // The read loop sees this flag only between reads.
        current.stopRequested.set(true)
        // ATOMIC runs the finalize even when release cancels the scope right after this.
        scope.launch(start = CoroutineStart.ATOMIC) {
            finalizeSession(current)
        }
    }

    fun release() {
        stopRecording()
        scope.cancel()
    }

    private fun handleChunk(session: RecordingSession, samples: ShortArray) {
        appendChunk(session, samples)

        val power = averagePowerDb(samples)
        session.maxAveragePower = max(session.maxAveragePower, power)
        val elapsedMs = System.currentTimeMillis() - session.createdAtMs

        // The first chunks calibrate the background noise level; afterwards the silence threshold is fixed once.
        if (session.adaptiveSilenceThreshold == null && elapsedMs <= baselineWindowMs) {
            session.baselineSamples.add(power)
        } else if (session.adaptiveSilenceThreshold == null) {
            // This can be empty because the first frame holds at least 100 ms and elapsed time
            // includes start latency; the threshold then becomes -50 + 5 = -45. The chunk that
            // triggers this step is not added to the baseline.
            val baseline = if (session.baselineSamples.isEmpty()) {
                silenceThreshold
            } else {
                session.baselineSamples.average().toFloat()
            }
            session.adaptiveSilenceThreshold = min(
                maxAdaptiveSilenceThreshold,
                max(minAdaptiveSilenceThreshold, baseline + baselineSilenceOffset)
            )
        }

        val activeSilenceThreshold = session.adaptiveSilenceThreshold ?: silenceThreshold
        // Tracked even without VAD, so the info reports it either way.
        if (power > activeSilenceThreshold) {
            session.hasExceededSilenceThreshold = true
        }

        if (!session.useVAD) {
            return
        }

        // Power between the two thresholds neither starts nor clears the timer: with a threshold
        // of -45, a -40 dB chunk leaves it as is. Only the first quiet chunk after speech starts
        // it.
        if (power > speechThreshold) {
            session.hasDetectedSpeech = true
            session.silenceStartedAtMs = null
        } else if (power < activeSilenceThreshold && session.hasDetectedSpeech && session.silenceStartedAtMs == null) {
            session.silenceStartedAtMs = System.currentTimeMillis()
        }
    }

    private fun shouldStopForSilence(session: RecordingSession): Boolean {
        val silenceStartedAt = session.silenceStartedAtMs ?: return false
        // Wall-clock time, so the stop lands within about one frame after 1.5 s.
        return System.currentTimeMillis() - silenceStartedAt >= maxSilenceDurationMs
    }

    private fun appendChunk(session: RecordingSession, samples: ShortArray) {
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bytes.putShort(it) }
        // position() equals samples.size × 2 once every short is written.
        session.pcmBuffer.write(bytes.array(), 0, bytes.position())
    }

    private fun finalizeSession(session: RecordingSession) {
        // Both the read loop and stopRecording's coroutine can reach here; only the first caller
        // proceeds.
        if (!session.finalized.compareAndSet(false, true)) {
            return
        }
        // A stale finalize must not clear a newer session started in the meantime.
        if (this@LogiAudioRecorder.session === session) {
            this@LogiAudioRecorder.session = null
        }

        runCatching { session.audioRecord.stop() }
        runCatching { session.audioRecord.release() }
        session.job?.cancel()

        // Wall-clock duration, not a sample count: 2500 ms gives 2.5 s; the coercion keeps it from
        // going negative.
        val durationSeconds = (System.currentTimeMillis() - session.createdAtMs)
            .coerceAtLeast(0L) / 1000.0
        val info = LogiRecordingInfo(
            durationSeconds = durationSeconds,
            maxAveragePower = session.maxAveragePower,
            hasExceededSilenceThreshold = session.hasExceededSilenceThreshold,
            hasDetectedSpeech = session.hasDetectedSpeech,
            usedVAD = session.useVAD,
            silenceThreshold = session.adaptiveSilenceThreshold ?: silenceThreshold
        )
        val data = buildWav(session.pcmBuffer.toByteArray())

        mainHandler.post {
            session.completion.invoke(data, info)
        }
    }

    /**
     * The empty array has no WAV header, and the threshold reported is the fixed -50.
     */
    private fun deliverEmptyRecording(useVAD: Boolean, completion: (ByteArray, LogiRecordingInfo) -> Unit) {
        val info = LogiRecordingInfo(
            durationSeconds = 0.0,
            maxAveragePower = emptyPower,
            hasExceededSilenceThreshold = false,
            hasDetectedSpeech = false,
            usedVAD = useVAD,
            silenceThreshold = silenceThreshold
        )
        mainHandler.post {
            completion.invoke(ByteArray(0), info)
        }
    }

    // Wraps mono 16-bit PCM in a 44-byte RIFF/WAVE header.
    private fun buildWav(pcmData: ByteArray): ByteArray {
        val channels = 1
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val totalAudioLen = pcmData.size
        // The RIFF size excludes its 8-byte preamble: 44 − 8 = 36, so 32000 PCM bytes give 32036.
        val totalDataLen = totalAudioLen + 36

        val output = ByteArrayOutputStream()
        output.write("RIFF".toByteArray())
        output.write(intToLittleEndian(totalDataLen))
        output.write("WAVE".toByteArray())
        output.write("fmt ".toByteArray())
        // The fmt chunk is 16 bytes long, and format 1 means linear PCM.
        output.write(intToLittleEndian(16))
        output.write(shortToLittleEndian(1))
        output.write(shortToLittleEndian(channels))
        output.write(intToLittleEndian(sampleRate))
        output.write(intToLittleEndian(byteRate))
        output.write(shortToLittleEndian(channels * bitsPerSample / 8))
        output.write(shortToLittleEndian(bitsPerSample))
        output.write("data".toByteArray())
        output.write(intToLittleEndian(totalAudioLen))
        output.write(pcmData)
        return output.toByteArray()
    }

    private fun intToLittleEndian(value: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    /**
     * Takes an Int but keeps only its low 16 bits.
     */
    private fun shortToLittleEndian(value: Int): ByteArray =
        ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array()

    private fun averagePowerDb(samples: ShortArray): Float {
        if (samples.isEmpty()) return emptyPower
        var sum = 0.0
        for (sample in samples) {
            // Samples are scaled to dBFS, so -32768 maps slightly above 1.0.
            val normalized = sample.toDouble() / Short.MAX_VALUE
            sum += normalized * normalized
        }
        // The 1e-9 floor avoids ln(0) and gives -180 dB for silence; a steady amplitude of 3277
        // gives an RMS near 0.1, which is -20 dB.
        val rms = sqrt(sum / samples.size).coerceAtLeast(1e-9)
        return (20.0 * ln(rms) / ln(10.0)).toFloat()
    }

    /**
     * Per-session state shared by the read loop, handleChunk and finalizeSession; maxAveragePower
     * starts at the same -160 as emptyPower.
     */
    private data class RecordingSession(
        val audioRecord: AudioRecord,
        val completion: (ByteArray, LogiRecordingInfo) -> Unit,
        val useVAD: Boolean,
        val createdAtMs: Long,
        val stopRequested: AtomicBoolean = AtomicBoolean(false),
        val finalized: AtomicBoolean = AtomicBoolean(false),
        val pcmBuffer: ByteArrayOutputStream = ByteArrayOutputStream(),
        var job: Job? = null,
        var maxAveragePower: Float = -160f,
        var hasExceededSilenceThreshold: Boolean = false,
        var hasDetectedSpeech: Boolean = false,
        var adaptiveSilenceThreshold: Float? = null,
        var silenceStartedAtMs: Long? = null,
        val baselineSamples: MutableList<Float> = mutableListOf()
    )
}
