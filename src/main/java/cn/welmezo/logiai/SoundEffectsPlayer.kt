package cn.welmezo.logiai

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Short beeps that mark the start and the end of a recording.
 */
object SoundEffectsPlayer {
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }

    fun playStartBeep() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
    }

    fun playStopBeep() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 120)
    }
}
