/*
 * Runs a voice and text assistant conversation and exposes its state to Compose through observable
 * properties that only this class may set. The central state is `conversationState`. A turn starts
 * in `startInteractionCycle`, which records with VAD in auto mode or waits for push-to-talk. The
 * recorder callback hands audio to `handleRecordedAudio`; typed text goes through
 * `submitTextInput` and `handleUserMessage`. Both paths send the request, log the reply, act on
 * tool observations, optionally speak the reply, and then loop back through
 * `resetPostResponseState`. Authorization and long-term memory under the "logi_ltm" key are
 * managed here too. In auto mode, a 180 s inactivity timer ends the session and summarizes it into
 * that memory.
 */
package cn.welmezo.logiai

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * `appContext` is used for storage, audio playback, local TTS, the clipboard and the microphone
 * permission check. `Factory` always supplies the application context.
 */
class LogiViewModel(private val appContext: Context) : ViewModel() {
    /**
     * Most async steps re-read this after each suspension. If it has become IDLE (the user paused)
     * while a request or playback was in flight, they stop instead of starting another turn.
     */
    var conversationState by mutableStateOf(ConversationState.IDLE)
        private set

    var logEntries by mutableStateOf(emptyList<LogEntry>())
        private set

    /**
     * The exact text "Ready" matters: `statusMessageToDisplay` only shows a tool status while this
     * equals "Ready".
     */
    var statusMessage by mutableStateOf("Ready")
        private set

    /**
     * Set by `setToolStatus` from responses and cleared only by `clearConversationForNewStart`, so
     * it persists across turns within one session.
     */
    var toolStatusMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Changed only through `setStatus` and `setToolStatus`, so any later status without an error
     * flag clears it.
     */
    var hasError by mutableStateOf(false)
        private set

    var isLoading by mutableStateOf(false)
        private set

    /**
     * Becomes true once `bootstrapAuthorization` returns, even when it returns false. It stays
     * false only if initialization throws before that point.
     */
    var isReady by mutableStateOf(false)
        private set

    /**
     * Persisted preference; `loadPreferences` restores it on construction, and its toggle writes
     * it back.
     */
    var keyboardMode by mutableStateOf(false)
        private set

    var voiceEnabled by mutableStateOf(false)
        private set

    var autoMode by mutableStateOf(false)
        private set

    /**
     * Set true by `startRecording` before the recorder actually starts (during the beep delay). It
     * is cleared by `stopRecording` or by the recorder's completion callback.
     */
    var isRecording by mutableStateOf(false)
        internal set

    /**
     * Gate for `beginPushToTalk`. It is cleared as soon as a press starts recording, so further
     * presses do nothing until a reset path enables it again.
     */
    var pushToTalkEnabled by mutableStateOf(false)
        private set

    /**
     * Publicly settable so a text field can bind to it; `submitTextInput` reads it and clears it.
     */
    var textInput by mutableStateOf("")

    /**
     * True only for VAD recordings. `stopRecording` checks it together with `autoMode` to decide
     * whether to play the stop beep.
     */
    var autoRecordingActive by mutableStateOf(false)
        internal set

    var showAuthModal by mutableStateOf(false)
        private set

    var showStartModal by mutableStateOf(false)
        private set

    private val apiClient = APIClient()
    private val storageManager = StorageManager(appContext)
    internal val audioRecorder = LogiAudioRecorder()
    private val audioPlayer = AudioPlayer(appContext)
    private val localTts = LocalTTS(appContext)
    /**
     * Used only by `parseJsonObject` to read the JSON payloads embedded in tool observations.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Overwritten whenever a response carries an id, and reset when a new conversation starts.
     */
    private var currentConversationId: String? = null
    /**
     * Base time for the inactivity deadline. It is refreshed by typed input, recognized speech,
     * and enabling auto mode.
     */
    private var lastUserActivityAt: Long = System.currentTimeMillis()
    /**
     * At most one timer is kept; `startInactivityTrackingIfNeeded` cancels the previous job before
     * scheduling a new one.
     */
    private var inactivityJob: Job? = null
    /**
     * Coroutine that waits out the beep delay and then starts the recorder. `stopRecording` uses
     * whether it is still active to tell that the recorder never started.
     */
    private var pendingStartJob: Job? = null
    /**
     * Filled by `handleIncomingUri` and consumed by `startLogiAfterUserGesture`. It is kept after
     * a failed exchange so the user can retry.
     */
    private var pendingEmailAuth: PendingEmailAuth? = null
    /**
     * Set when a start is blocked by a missing microphone permission.
     * `onMicrophonePermissionResult` only acts while this is set.
     */
    private var pendingStartAfterPermission = false
    /**
     * One-shot flag consumed by the next `handleRecordedAudio` call.
     */
    private var discardNextRecording = false
    /**
     * Defaults to true and is only changed from storage in `loadPreferences`. When true, replies
     * are spoken by `localTts` instead of server audio.
     */
    private var useLocalTTS = true

    /**
     * 180 000 ms, i.e. three minutes.
     */
    private val inactivityTimeoutMs = 180_000L
    /**
     * Delay between the start beep and starting the recorder. It applies only when a beep is
     * played; otherwise the delay is 0.
     */
    private val startBeepDelayMs = 150L
    /**
     * In seconds, compared with `info.durationSeconds`.
     */
    private val minRecordingDurationToSend = 1.0

    /**
     * Example: with statusMessage "Ready" and a tool status of "Searching", this yields
     * "Searching". Once statusMessage becomes "Paused", it yields "Paused" even though the tool
     * status is still set.
     */
    val statusMessageToDisplay: String
        get() {
            val tool = toolStatusMessage
            return if (!tool.isNullOrEmpty() && statusMessage == "Ready") tool else statusMessage
        }

    /**
     * Guest demo mode is reset to off on each construction. `continueAsGuestDemo` is the only
     * place in this class that turns it back on.
     */
    init {
        storageManager.setGuestDemoMode(false)
        loadPreferences()
    }

    /**
     * Order matters here. The timezone is set before any API call; `isReady` is raised even when
     * authorization fails (the auth modal is then showing). Server history is cleared and the log
     * reset before the greeting. This also re-runs after guest demo or email authorization,
     * following `resetSessionState`.
     */
    fun initializeApp() {
        viewModelScope.launch {
            try {
                // Seeds an empty memory string only when none exists, so existing memory survives
                // restarts.
                if (storageManager.getString("logi_ltm") == null) {
                    storageManager.setString("logi_ltm", "")
                }
                setClientTimezone()
                val authenticated = bootstrapAuthorization()
                isReady = true
                if (!authenticated) return@launch

                // A failure to clear server history is ignored so it cannot block startup.
                runCatching { apiClient.clearHistory() }
                logEntries = emptyList()
                if (apiClient.isDemo) {
                    addLogEntry(
                        LogEntryType.GREETING,
                        "Demo limited to 20 interactions per day.\nSend feedback by asking Logi to do so."
                    )
                } else {
                    addLogEntry(LogEntryType.GREETING, "Ask Logi what he can do for you")
                }

                conversationState = ConversationState.IDLE
                pushToTalkEnabled = false
                setStatus("Ready")
                // Re-entering keyboard mode goes through `enableKeyboardMode`, which pauses the
                // cycle and replaces "Ready" with the keyboard prompt.
                if (keyboardMode) {
                    enableKeyboardMode()
                } else {
                    startInteractionCycle()
                }
            } catch (error: Exception) {
                setStatus("Initialization failed: ${error.localizedMessage ?: "Unknown error"}", true)
            }
        }
    }

    /**
     * A grant only matters if a start was blocked earlier. The retry re-checks the permission
     * inside `startInteractionCycle`.
     */
    fun onMicrophonePermissionResult(granted: Boolean) {
        if (!granted) {
            if (pendingStartAfterPermission) {
                pendingStartAfterPermission = false
                setStatus("Mic permission denied.")
            }
            return
        }

        if (pendingStartAfterPermission) {
            pendingStartAfterPermission = false
            viewModelScope.launch {
                startInteractionCycle()
            }
        }
    }

    /**
     * From IDLE, this wipes the local log and server history before starting fresh. From any other
     * state, it behaves like `disconnect`.
     */
    fun toggleStartPause() {
        if (conversationState == ConversationState.IDLE) {
            viewModelScope.launch {
                clearConversationForNewStart()
                startInteractionCycle()
            }
        } else {
            disconnect()
        }
    }

    /**
     * Stops playback and recording, pauses the cycle (which sets "Paused"), then overwrites the
     * status. Finally, it summarizes the still-intact log into long-term memory in the background.
     */
    fun disconnect() {
        if (conversationState == ConversationState.PLAYING) {
            audioPlayer.stop()
            localTts.stop()
        }
        if (isRecording) {
            stopRecording()
        }
        stopInteractionCycle()
        setStatus("Press Start to Begin")
        viewModelScope.launch {
            rememberAndSleep()
        }
    }

    /**
     * The preference is saved before the mode switch runs, so it persists even if the switch later
     * stops at the permission check.
     */
    fun toggleKeyboardMode() {
        keyboardMode = !keyboardMode
        storageManager.setBool("logi_keyboard_mode", keyboardMode)
        viewModelScope.launch {
            if (keyboardMode) {
                enableKeyboardMode()
            } else {
                disableKeyboardMode()
            }
        }
    }

    /**
     * Disabling stops both players but does not change `conversationState` here.
     */
    fun toggleVoice() {
        voiceEnabled = !voiceEnabled
        storageManager.setBool("logi_voice_enabled", voiceEnabled)
        if (!voiceEnabled) {
            audioPlayer.stop()
            localTts.stop()
            if (conversationState == ConversationState.PLAYING) {
                isLoading = false
                setStatus("Voice disabled")
            }
        }
    }

    /**
     * `updatePushToTalkState` sets the baseline first. Turning auto mode on restarts the
     * inactivity clock at a full 180 s. When a voice turn is waiting, the recording mode is
     * switched in place: on starts a VAD recording, off stops it and re-enables push-to-talk.
     */
    fun toggleAutoMode() {
        autoMode = !autoMode
        storageManager.setBool("logi_auto_mode", autoMode)
        updatePushToTalkState()
        if (autoMode) {
            lastUserActivityAt = System.currentTimeMillis()
            startInactivityTrackingIfNeeded()
        } else {
            stopInactivityTimer()
        }

        if (conversationState == ConversationState.WAITING_FOR_USER && !keyboardMode) {
            if (autoMode) {
                pushToTalkEnabled = false
                if (!isRecording) {
                    startRecording()
                }
            } else {
                stopRecording()
                pushToTalkEnabled = true
            }
        }
    }

    /**
     * A press during playback first interrupts TTS. That sets WAITING_FOR_USER and enables
     * push-to-talk, so the checks below pass and recording starts on the same press, without VAD
     * and with a start beep.
     */
    fun beginPushToTalk() {
        if (keyboardMode || isRecording) return
        if (conversationState == ConversationState.PLAYING) {
            interruptTextToSpeechForRecording()
        }
        if (!pushToTalkEnabled || conversationState != ConversationState.WAITING_FOR_USER) return
        pushToTalkEnabled = false
        startRecording(useVAD = false, playStartBeep = true)
    }

    /**
     * The recorder's completion callback delivers the audio to `handleRecordedAudio`. If the
     * release falls within the beep delay, no callback comes, and `stopRecording` re-enables
     * push-to-talk itself.
     */
    fun endPushToTalk() {
        if (!isRecording) return
        stopRecording()
        SoundEffectsPlayer.playStopBeep()
    }

    fun cancelPushToTalk() {
        if (!isRecording) return
        // A started recording still finishes through the callback, where this flag drops it; one
        // still waiting out the beep delay never starts and brings no callback.
        discardNextRecording = pendingStartJob?.isActive != true
        stopRecording()
    }

    /**
     * Blank or whitespace-only input is ignored. The user entry is logged before the request, and
     * `isLoading` is cleared by whichever path `handleUserMessage` ends on.
     */
    fun submitTextInput() {
        val text = textInput
        if (text.isBlank()) return
        textInput = ""
        recordUserActivity()
        addLogEntry(LogEntryType.USER, text, "You")
        isLoading = true
        viewModelScope.launch {
            handleUserMessage(text)
        }
    }

    /**
     * Suspends and lets request failures propagate to the caller; the status changes only after
     * the request returns.
     */
    suspend fun sendAuthenticationLink(emailLocalPart: String) {
        val email = "$emailLocalPart@corp.example"
        apiClient.requestAuthLink(email)
        setStatus("Authentication email sent.")
    }

    /**
     * Clears stored credentials so that `bootstrapAuthorization`, re-run through `initializeApp`,
     * skips the credential check and takes the demo-session branch.
     */
    fun continueAsGuestDemo() {
        storageManager.clearAuth()
        storageManager.setGuestDemoMode(true)
        pendingEmailAuth = null
        showStartModal = false
        showAuthModal = false
        apiClient.resetSessionState()
        setStatus("Starting guest demo...")
        initializeApp()
    }

    /**
     * Without a pending link, this only hides the start modal. Otherwise it exchanges the link's
     * email and code for the pair to store, then re-initializes. On failure the pending link is
     * kept and the auth modal reopens.
     */
    fun startLogiAfterUserGesture() {
        showStartModal = false
        val pending = pendingEmailAuth ?: return
        viewModelScope.launch {
            try {
                val authPair = apiClient.consumeEmailAuth(pending.email, pending.authCode)
                storageManager.setAuthEmail(authPair.first)
                storageManager.setAuthCode(authPair.second)
                storageManager.setGuestDemoMode(false)
                pendingEmailAuth = null
                showAuthModal = false
                apiClient.resetSessionState()
                initializeApp()
            } catch (error: Exception) {
                setStatus("Authentication failed: ${error.localizedMessage ?: "Unknown error"}", true)
                showAuthModal = true
            }
        }
    }

    /**
     * The token comes from the "token" query parameter, or else from the whole query when it has
     * no "=". It is split at the first ":" into email and code, and the code must be exactly six
     * digit characters. Example: "name:123456" gives email "name" and code "123456". "name:12a456"
     * or a token without ":" is silently ignored.
     */
    fun handleIncomingUri(uri: Uri) {
        val token = uri.getQueryParameter("token") ?: uri.encodedQuery
            ?.takeUnless { it.contains("=") }
            ?.let(Uri::decode)
            ?: return
        // A second decode pass runs on a value that may already be decoded. For example, "%253A"
        // arrives as "%3A" and becomes ":" here.
        val decoded = Uri.decode(token)
        val parts = decoded.split(":", limit = 2)
        if (parts.size != 2) return
        val email = parts[0]
        val code = parts[1]
        if (code.length != 6 || !code.all { it.isDigit() }) return

        pendingEmailAuth = PendingEmailAuth(email, code)
        showAuthModal = false
        showStartModal = true
        setStatus("Auth link opened. Tap Start Logi to finish.")
    }

    /**
     * Copies the same text that `rememberAndSleep` summarizes. Greetings and link or download
     * entries are not included, and an empty result copies nothing.
     */
    fun copyConversationLogToClipboard() {
        val conversationText = buildConversationLog()
        if (conversationText.isBlank()) return
        val clipboardManager = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Logi conversation", conversationText))
    }

    /**
     * Tries three options in order: stored credentials, then the guest demo flag, then starting a
     * demo session. It returns true only for valid credentials or a started demo session. Invalid
     * stored credentials are left in storage.
     */
    private suspend fun bootstrapAuthorization(): Boolean {
        val email = storageManager.getAuthEmail()
        val code = storageManager.getAuthCode()
        if (!email.isNullOrBlank() && !code.isNullOrBlank()) {
            try {
                apiClient.resetSessionState()
                val valid = apiClient.validateAccount(email, code)
                if (valid) {
                    storageManager.setGuestDemoMode(false)
                    return true
                }
            } catch (error: Exception) {
                // Stored credentials failed; fall back to the guest demo check.
            }
        }

        if (!storageManager.isGuestDemoModeEnabled()) {
            showAuthModal = true
            return false
        }

        try {
            if (apiClient.startDemoSession()) {
                return true
            }
        } catch (error: Exception) {
            // Demo session could not be started; guest mode is turned off below.
        }
        storageManager.setGuestDemoMode(false)
        showAuthModal = true
        return false
    }

    /**
     * Without microphone permission, this falls back to IDLE and sets the pending flag, so a later
     * grant restarts the cycle. With permission, auto mode records with VAD and manual mode waits
     * for push-to-talk.
     */
    private suspend fun startInteractionCycle() {
        if (!hasMicrophonePermission()) {
            pendingStartAfterPermission = true
            conversationState = ConversationState.IDLE
            pushToTalkEnabled = false
            isRecording = false
            setStatus("Mic permission denied.")
            return
        }

        pendingStartAfterPermission = false
        conversationState = ConversationState.WAITING_FOR_USER
        if (autoMode) {
            startRecording()
        } else {
            setStatus("Ready")
            pushToTalkEnabled = true
        }
        startInactivityTrackingIfNeeded()
    }

    /**
     * The state is set to IDLE before `stopRecording`, so its WAITING_FOR_USER branch does not
     * re-enable push-to-talk. Any recording that still completes then arrives in IDLE and is
     * dropped.
     */
    private fun stopInteractionCycle() {
        conversationState = ConversationState.IDLE
        pushToTalkEnabled = false
        isLoading = false
        stopRecording()
        audioPlayer.stop()
        localTts.stop()
        stopInactivityTimer()
        setStatus("Paused")
    }

    private suspend fun clearConversationForNewStart() {
        logEntries = emptyList()
        currentConversationId = null
        toolStatusMessage = null
        isLoading = false
        hasError = false
        runCatching { apiClient.clearHistory() }
    }

    private fun recordUserActivity() {
        lastUserActivityAt = System.currentTimeMillis()
        startInactivityTrackingIfNeeded()
    }

    /**
     * Runs only in auto voice mode. The delay is the time left until last activity + 180 000 ms,
     * clamped to at least 1 ms. Example: activity 100 s ago gives 80 000 ms; activity 200 s ago
     * gives 1 ms.
     */
    private fun startInactivityTrackingIfNeeded() {
        if (!autoMode || keyboardMode) {
            stopInactivityTimer()
            return
        }

        inactivityJob?.cancel()
        val remainingMs =
            (lastUserActivityAt + inactivityTimeoutMs - System.currentTimeMillis()).coerceAtLeast(1L)
        inactivityJob = viewModelScope.launch {
            delay(remainingMs)
            handleInactivityTimeout()
        }
    }

    private fun stopInactivityTimer() {
        inactivityJob?.cancel()
        inactivityJob = null
    }

    /**
     * Re-checks at firing time, because activity may have moved the deadline since scheduling.
     * While a request or playback is in progress, it reschedules instead of sleeping.
     */
    private suspend fun handleInactivityTimeout() {
        if (!autoMode || keyboardMode) return
        val elapsed = System.currentTimeMillis() - lastUserActivityAt
        if (elapsed < inactivityTimeoutMs) {
            startInactivityTrackingIfNeeded()
            return
        }
        if (conversationState != ConversationState.WAITING_FOR_USER &&
            conversationState != ConversationState.IDLE
        ) {
            startInactivityTrackingIfNeeded()
            return
        }

        // `stopInteractionCycle` sets "Paused", which is then overwritten with the start prompt.
        // The sleep notice is logged before the summary coroutine reads the log, so the notice is
        // included in the memory.
        stopInteractionCycle()
        setStatus("Press Start to Begin")
        addLogEntry(LogEntryType.SYSTEM, "Logi is going to sleep due to inactivity.")
        viewModelScope.launch { rememberAndSleep() }
    }

    /**
     * Does nothing for an empty log. If the summary call fails or returns blank, the raw log is
     * used as the facts. New memory is stored only when `remember` succeeds, and server history is
     * cleared either way.
     */
    private suspend fun rememberAndSleep() {
        val conversationText = buildConversationLog()
        if (conversationText.isBlank()) return
        val previousMemory = storageManager.getString("logi_ltm").orEmpty()
        val facts = runCatching { apiClient.summarizeForMemory(conversationText) }
            .getOrDefault(conversationText).ifBlank { conversationText }
        runCatching {
            val updatedMemory = apiClient.remember(previousMemory, facts)
            storageManager.setString("logi_ltm", updatedMemory)
        }
        runCatching { apiClient.clearHistory() }
    }

    /**
     * Example: greeting "Ask…", user "hi", assistant "hello" gives "User: hi\nLogi: hello".
     * Entries of any type other than USER, ASSISTANT or SYSTEM are left out.
     */
    private fun buildConversationLog(): String = logEntries.mapNotNull { entry ->
        when (entry.type) {
            LogEntryType.USER -> "User: ${entry.text}"
            LogEntryType.ASSISTANT -> "Logi: ${entry.text}"
            LogEntryType.SYSTEM -> "System: ${entry.text}"
            else -> null
        }
    }.joinToString("\n")

    /**
     * Cancels any start still waiting out its delay, so at most one start is pending. With the
     * defaults (VAD, as in auto mode) a beep plays and the recorder starts 150 ms later.
     * Push-to-talk passes `useVAD = false` with a beep.
     */
    private fun startRecording(useVAD: Boolean = true, playStartBeep: Boolean = false) {
        pendingStartJob?.cancel()
        isRecording = true
        if (useVAD) {
            autoRecordingActive = true
        }
        if (playStartBeep || useVAD) {
            SoundEffectsPlayer.playStartBeep()
        }

        val delayMs = if (playStartBeep || useVAD) startBeepDelayMs else 0L
        pendingStartJob = viewModelScope.launch {
            delay(delayMs)
            // The completion callback clears both recording flags and processes the audio in a new
            // coroutine.
            audioRecorder.startRecording(useVAD) { audioData, info ->
                isRecording = false
                autoRecordingActive = false
                viewModelScope.launch {
                    handleRecordedAudio(audioData, info)
                }
            }
        }
    }

    /**
     * Cancelling the pending job means a stop during the beep delay keeps the recorder from
     * starting at all; no callback follows, so push-to-talk is enabled again here.
     */
    private fun stopRecording() {
        isRecording = false
        // Must be read before `cancel()`, because afterwards the job no longer reports active.
        val startCancelled = pendingStartJob?.isActive == true
        pendingStartJob?.cancel()
        pendingStartJob = null
        audioRecorder.stopRecording()
        // Only VAD recordings in auto mode get a stop beep here. The push-to-talk stop beep is
        // played by `endPushToTalk`.
        if (autoMode && autoRecordingActive) {
            autoRecordingActive = false
            SoundEffectsPlayer.playStopBeep()
        }
        if (conversationState == ConversationState.WAITING_FOR_USER && !autoMode) {
            setStatus("Ready")
            if (startCancelled) pushToTalkEnabled = true
        }
    }

    private suspend fun handleRecordedAudio(audioData: ByteArray, info: LogiRecordingInfo) {
        // Set by `cancelPushToTalk`. The audio is dropped and the turn resets as if nothing was
        // recorded.
        if (discardNextRecording) {
            discardNextRecording = false
            isLoading = false
            resetPostRecordingState()
            return
        }

        // Recordings are dropped when VAD heard no speech, when a manual recording never rose
        // above the silence threshold, when shorter than 1.0 s (a 0.8 s tap is dropped), or when
        // the peak average power is below the threshold. One that ends after a pause is dropped
        // too, and the state stays IDLE.
        val shouldSkip =
            conversationState == ConversationState.IDLE ||
            (info.usedVAD && !info.hasDetectedSpeech) ||
                (!info.usedVAD && !info.hasExceededSilenceThreshold) ||
                info.durationSeconds < minRecordingDurationToSend ||
                info.maxAveragePower < info.silenceThreshold
        if (shouldSkip) {
            isLoading = false
            resetPostRecordingState()
            return
        }

        // From here on, `handleInactivityTimeout` treats the session as busy and will not sleep.
        conversationState = ConversationState.WAITING_FOR_RESPONSE
        isLoading = true

        try {
            val ltm = storageManager.getString("logi_ltm").orEmpty()
            val notes = storageManager.getNotes()
            val response = apiClient.processAudioInteraction(audioData, ltm, notes)
            val transcription = response.transcribedPrompt
            // No speech was recognized: nothing is logged, and the turn returns to listening
            // unless the user paused during the request.
            if (transcription.isNullOrBlank()) {
                isLoading = false
                if (conversationState == ConversationState.WAITING_FOR_RESPONSE) {
                    conversationState = ConversationState.WAITING_FOR_USER
                    if (autoMode) {
                        startRecording()
                    } else {
                        setStatus("Ready")
                        pushToTalkEnabled = true
                    }
                    startInactivityTrackingIfNeeded()
                }
                return
            }

            // Only recognized speech counts as activity, so silent VAD captures do not postpone
            // sleep.
            recordUserActivity()
            response.conversationId?.let { currentConversationId = it }
            // A memory update is stored first. If the response is also flagged as purged, the
            // purge then removes it, so the purge wins.
            response.ltmUpdate?.let { storageManager.setString("logi_ltm", it) }
            if (response.purged) {
                purgeLocalLongTermMemory(updateStatus = true, addSystemMessage = false)
            }
            addLogEntry(LogEntryType.USER, transcription, "You")
            response.observations?.let(::handleObservations)
            response.toolStatusMessage?.takeIf { it.isNotBlank() }?.let(::setToolStatus)
            if (response.text.isNotBlank()) {
                addLogEntry(LogEntryType.ASSISTANT, response.text, "Logi")
            }

            // When the user paused during the request, the reply is still logged but neither
            // spoken nor followed by a new turn.
            if (conversationState == ConversationState.IDLE) {
                isLoading = false
                return
            }

            if (voiceEnabled && response.text.isNotBlank()) {
                playTextToSpeech(response.text)
                // Recording here means a push-to-talk press interrupted playback and has already
                // set up the next turn, so the reset is skipped.
                if (isRecording) {
                    return
                }
            } else {
                isLoading = false
            }

            resetPostResponseState()
        } catch (error: Exception) {
            isLoading = false
            setStatus("Error: ${error.localizedMessage ?: "Unknown error"}", true)
            // Only a turn still waiting for this response goes back to listening. A paused session
            // stays paused.
            if (conversationState == ConversationState.WAITING_FOR_RESPONSE && !keyboardMode) {
                conversationState = ConversationState.WAITING_FOR_USER
                if (autoMode) {
                    startRecording()
                } else {
                    setStatus("Ready")
                    pushToTalkEnabled = true
                }
                startInactivityTrackingIfNeeded()
            }
        }
    }

    /**
     * Same response handling as `handleRecordedAudio`, minus transcription; `submitTextInput` has
     * already logged the user's text. In keyboard mode, `resetPostResponseState` returns the state
     * to IDLE after each reply.
     */
    private suspend fun handleUserMessage(message: String) {
        conversationState = ConversationState.WAITING_FOR_RESPONSE
        try {
            val ltm = storageManager.getString("logi_ltm").orEmpty()
            val notes = storageManager.getNotes()
            val response = apiClient.chat(message, ltm, notes)
            response.conversationId?.let { currentConversationId = it }
            response.ltmUpdate?.let { storageManager.setString("logi_ltm", it) }
            if (response.purged) {
                purgeLocalLongTermMemory(updateStatus = true, addSystemMessage = false)
            }
            response.observations?.let(::handleObservations)
            response.toolStatusMessage?.takeIf { it.isNotBlank() }?.let(::setToolStatus)
            if (response.text.isNotBlank()) {
                addLogEntry(LogEntryType.ASSISTANT, response.text, "Logi")
            }

            if (conversationState == ConversationState.IDLE) {
                isLoading = false
                return
            }

            if (voiceEnabled && response.text.isNotBlank()) {
                playTextToSpeech(response.text)
                if (isRecording) {
                    return
                }
            } else {
                isLoading = false
            }

            resetPostResponseState()
        } catch (error: Exception) {
            isLoading = false
            setStatus("Error: ${error.localizedMessage ?: "Unknown error"}", true)
            if (conversationState == ConversationState.WAITING_FOR_RESPONSE && !keyboardMode) {
                conversationState = ConversationState.WAITING_FOR_USER
                if (autoMode) {
                    startRecording()
                } else {
                    setStatus("Ready")
                    pushToTalkEnabled = true
                }
                startInactivityTrackingIfNeeded()
            }
        }
    }

    /**
     * Skipped when the session is IDLE. In manual voice mode, push-to-talk is enabled during
     * playback so a press can interrupt it.
     */
    private suspend fun playTextToSpeech(text: String) {
        if (conversationState == ConversationState.IDLE) {
            isLoading = false
            return
        }
        conversationState = ConversationState.PLAYING
        if (!keyboardMode && !autoMode) {
            pushToTalkEnabled = true
        }

        try {
            if (useLocalTTS) {
                localTts.speak(text)
            } else {
                val audioData = apiClient.textToSpeech(text)
                // The server audio fetch can outlast a pause or interruption, so the state is
                // checked again before playing.
                if (conversationState != ConversationState.PLAYING) return
                audioPlayer.play(audioData)
            }
            isLoading = false
        } catch (error: Exception) {
            isLoading = false
            if (conversationState != ConversationState.IDLE) {
                setStatus("TTS failed: ${error.localizedMessage ?: "Unknown error"}", true)
            }
        }
    }

    /**
     * IDLE or keyboard mode ends in IDLE with "Ready". Otherwise the next voice turn is armed: VAD
     * recording in auto mode, push-to-talk in manual mode, plus inactivity tracking.
     */
    private fun resetPostRecordingState() {
        if (conversationState == ConversationState.IDLE || keyboardMode) {
            conversationState = ConversationState.IDLE
            setStatus("Ready")
            return
        }
        conversationState = ConversationState.WAITING_FOR_USER
        if (autoMode) {
            startRecording()
        } else {
            setStatus("Ready")
            pushToTalkEnabled = true
        }
        startInactivityTrackingIfNeeded()
    }

    /**
     * Same reset as `resetPostRecordingState`, used after a reply has been handled.
     */
    private fun resetPostResponseState() {
        if (conversationState == ConversationState.IDLE || keyboardMode) {
            conversationState = ConversationState.IDLE
            setStatus("Ready")
            return
        }
        conversationState = ConversationState.WAITING_FOR_USER
        if (autoMode) {
            startRecording()
        } else {
            setStatus("Ready")
            pushToTalkEnabled = true
        }
        startInactivityTrackingIfNeeded()
    }

    /**
     * Each observation is matched by substring in this order; the first match wins, and unmatched
     * observations are ignored. "IMAGE_GEN_ERROR:" does not contain "IMAGE_GEN:" (an underscore
     * follows GEN), so error observations reach their own branch. Example: "x IMAGE_GEN:  abc "
     * logs a link entry with url "abc". A blank value logs nothing.
     */
    private fun handleObservations(observations: List<String>) {
        observations.forEach { observation ->
            when {
                observation.contains("IMAGE_GEN:") -> {
                    val imageUrl = observation.substringAfter("IMAGE_GEN:").trim().ifBlank { null }
                    if (!imageUrl.isNullOrEmpty()) {
                        addLogEntry(LogEntryType.IMAGE_GEN, "Tap to view image", url = imageUrl)
                    }
                }

                observation.contains("IMAGE_GEN_ERROR:") -> {
                    val errorMessage = observation.substringAfter("IMAGE_GEN_ERROR:").trim()
                    addLogEntry(LogEntryType.SYSTEM, "Image generation failed: $errorMessage")
                }

                observation.contains("HTML_GEN:") -> {
                    val htmlUrl = observation.substringAfter("HTML_GEN:").trim().ifBlank { null }
                    if (!htmlUrl.isNullOrEmpty()) {
                        addLogEntry(LogEntryType.HTML_GEN, "Tap to view app", url = htmlUrl)
                    }
                }

                observation.contains("HTML_GEN_ERROR:") -> {
                    val errorMessage = observation.substringAfter("HTML_GEN_ERROR:").trim()
                    addLogEntry(LogEntryType.SYSTEM, "App generation failed: $errorMessage")
                }

                observation.contains("DOWNLOAD_CSV:") -> {
                    handleDownloadCsvObservation(observation)
                }

                observation.contains("NOTES:") -> {
                    handleNotesObservation(observation)
                }

                // Must be exactly this string; a prefix or suffix makes it fall through to the
                // later branches.
                observation == "System observation: PURGE_MEMORY" -> {
                    purgeLocalLongTermMemory(updateStatus = true, addSystemMessage = true)
                }

                observation.contains("DOWNLOAD:") -> {
                    val text = observation.substringAfter("DOWNLOAD:").trim()
                    if (text.isNotEmpty()) {
                        // Names use epoch seconds, so two downloads in the same second get the
                        // same label.
                        val filename = "Logi-download-${System.currentTimeMillis() / 1000}.txt"
                        addLogEntry(LogEntryType.DOWNLOAD, text = text, label = filename)
                    }
                }
            }
        }
    }

    /**
     * Requires a JSON object with a non-blank "content" string. A missing or malformed payload and
     * empty content both log the same failure message.
     */
    private fun handleDownloadCsvObservation(observation: String) {
        val rawJson = extractObservationJson(observation, "DOWNLOAD_CSV:")
        val payload = rawJson?.let(::parseJsonObject)
        if (payload == null) {
            addLogEntry(LogEntryType.SYSTEM, "CSV download failed: invalid payload.")
            return
        }

        val csvContent = payload.stringValue("content").orEmpty()
        if (csvContent.isBlank()) {
            addLogEntry(LogEntryType.SYSTEM, "CSV download failed: invalid payload.")
            return
        }

        val filename = normalizedCsvFilename(payload.stringValue("filename"))
            ?: "Logi-timesheet-${System.currentTimeMillis() / 1000}.csv"
        addLogEntry(LogEntryType.DOWNLOAD, text = csvContent, label = filename)
    }

    /**
     * Only error results are logged, matched by a case-insensitive "error" or "notes tool error"
     * prefix. Success messages are discarded.
     */
    private fun handleNotesObservation(observation: String) {
        val rawJson = extractObservationJson(observation, "NOTES:")
        val args = rawJson?.let(::parseJsonObject)
        if (args == null) {
            addLogEntry(LogEntryType.SYSTEM, "Notes tool error: invalid arguments.")
            return
        }
        val result = processManageNotes(args)
        if (result.lowercase(Locale.ROOT).startsWith("error") ||
            result.lowercase(Locale.ROOT).startsWith("notes tool error")
        ) {
            addLogEntry(LogEntryType.SYSTEM, result)
        }
    }

    /**
     * The operation comes from "action" or "operation" and is matched case-insensitively. Notes
     * are read once, changed in a copy, and written back only by a successful add, complete,
     * update or delete. Every branch returns, so only unknown operations reach the final error.
     */
    private fun processManageNotes(args: JsonObject): String {
        val operationRaw = args.stringValue("action")
            ?: args.stringValue("operation")
            ?: ""
        val operation = operationRaw.lowercase(Locale.ROOT)
        val notes = storageManager.getNotes().toMutableList()
        val now = System.currentTimeMillis().toDouble()

        when (operation) {
            "add" -> {
                val text = (args.stringValue("text") ?: args.stringValue("content") ?: "").trim()
                if (text.isEmpty()) {
                    return "Error: 'text' is required to add a note."
                }

                // Timestamps are epoch milliseconds; `updatedAt` defaults to `createdAt`. Any
                // status other than "completed" becomes "active", and a supplied id is used as
                // given, even if it is already in the list.
                val createdAt = args.numberValue("createdAt") ?: now
                val updatedAt = args.numberValue("updatedAt") ?: createdAt
                val rawStatus = (args.stringValue("status") ?: "active").lowercase(Locale.ROOT)
                val status = if (rawStatus == "completed") "completed" else "active"
                val providedId = args.stringValue("id")?.trim().orEmpty()
                val noteId = providedId.ifEmpty { generateNoteId(createdAt.toLong()) }

                notes += Note(
                    id = noteId,
                    text = text,
                    status = status,
                    createdAt = createdAt.toLong(),
                    updatedAt = updatedAt.toLong()
                )
                storageManager.setNotes(notes)
                return "Success: Note #$noteId added."
            }

            "list" -> {
                // Unknown filters fall back to "active". Example: two active and one completed
                // note with filter "all" gives "Success: Listed 3 all notes."
                val filterRaw = (args.stringValue("filter") ?: "active").lowercase(Locale.ROOT)
                val filter = when (filterRaw) {
                    "completed", "all" -> filterRaw
                    else -> "active"
                }

                val filtered = when (filter) {
                    "completed" -> notes.filter { it.status == "completed" }
                    "all" -> notes
                    else -> notes.filter { it.status == "active" }
                }
                return "Success: Listed ${filtered.size} $filter notes."
            }

            "complete" -> {
                val id = args.stringValue("id")?.trim().orEmpty()
                if (id.isEmpty()) {
                    return "Error: 'id' is required to complete a note."
                }
                // Only the first note with a matching id is changed.
                val index = notes.indexOfFirst { it.id == id }
                if (index == -1) {
                    return "Error: Note with ID $id not found."
                }

                notes[index] = notes[index].copy(status = "completed", updatedAt = now.toLong())
                storageManager.setNotes(notes)
                return "Success: Note #$id marked as completed."
            }

            "update" -> {
                val id = args.stringValue("id")?.trim().orEmpty()
                val text = (args.stringValue("text") ?: args.stringValue("content") ?: "").trim()
                if (id.isEmpty() || text.isEmpty()) {
                    return "Error: 'id' and 'text' are required to update a note."
                }
                val index = notes.indexOfFirst { it.id == id }
                if (index == -1) {
                    return "Error: Note with ID $id not found."
                }

                notes[index] = notes[index].copy(text = text, updatedAt = now.toLong())
                storageManager.setNotes(notes)
                return "Success: Note #$id updated."
            }

            "delete" -> {
                val id = args.stringValue("id")?.trim().orEmpty()
                if (id.isEmpty()) {
                    return "Error: 'id' is required to delete a note."
                }
                // Removes every note with this id. "Not found" is detected when the list size is
                // unchanged.
                val updated = notes.filterNot { it.id == id }
                if (updated.size == notes.size) {
                    return "Error: Note with ID $id not found."
                }
                storageManager.setNotes(updated)
                return "Success: Note #$id deleted."
            }
        }

        return "Error: Invalid operation or arguments."
    }

    /**
     * Removes the key entirely; `initializeApp` re-seeds it as an empty string on its next run.
     */
    private fun purgeLocalLongTermMemory(updateStatus: Boolean, addSystemMessage: Boolean) {
        storageManager.remove("logi_ltm")
        if (addSystemMessage) {
            addLogEntry(LogEntryType.SYSTEM, "Long-term memory purged.")
        }
        if (updateStatus) {
            setStatus("Long-term memory purged.")
        }
    }

    /**
     * `stopInteractionCycle` sets "Paused", which the keyboard prompt then replaces. Typed
     * messages move the state to WAITING_FOR_RESPONSE and back to IDLE.
     */
    private suspend fun enableKeyboardMode() {
        keyboardMode = true
        stopInteractionCycle()
        conversationState = ConversationState.IDLE
        setStatus("Keyboard mode enabled. Type your message.")
    }

    /**
     * Can end in the microphone-permission fallback, which leaves the state IDLE.
     */
    private suspend fun disableKeyboardMode() {
        keyboardMode = false
        startInteractionCycle()
    }

    /**
     * Leaves the state at WAITING_FOR_USER with push-to-talk enabled. `beginPushToTalk`'s
     * following check depends on this.
     */
    private fun interruptTextToSpeechForRecording() {
        audioPlayer.stop()
        localTts.stop()
        isLoading = false
        conversationState = ConversationState.WAITING_FOR_USER
        setStatus("Ready")
        pushToTalkEnabled = true
    }

    /**
     * Assigns a new list instead of mutating one, which is what makes the `mutableStateOf` holder
     * report a change.
     */
    private fun addLogEntry(type: LogEntryType, text: String, label: String? = null, url: String? = null) {
        logEntries = logEntries + LogEntry(type = type, text = text, label = label, url = url)
    }

    /**
     * `isError` defaults to false, so every plain status also clears a previous error flag.
     */
    private fun setStatus(message: String, isError: Boolean = false) {
        statusMessage = message
        hasError = isError
    }

    /**
     * Writes the same text into `statusMessage`. It therefore shows immediately and, being
     * different from "Ready", is shown directly rather than through the fallback in
     * `statusMessageToDisplay`.
     */
    private fun setToolStatus(message: String) {
        toolStatusMessage = message
        statusMessage = message
        hasError = false
    }

    /**
     * Example: manual mode while WAITING_FOR_USER enables push-to-talk; auto mode or any other
     * state disables it.
     */
    private fun updatePushToTalkState() {
        pushToTalkEnabled = !autoMode && conversationState == ConversationState.WAITING_FOR_USER
    }

    /**
     * Missing keys fall back to false, except local TTS, which falls back to true.
     */
    private fun loadPreferences() {
        autoMode = storageManager.getBool("logi_auto_mode") ?: false
        voiceEnabled = storageManager.getBool("logi_voice_enabled") ?: false
        keyboardMode = storageManager.getBool("logi_keyboard_mode") ?: false
        useLocalTTS = storageManager.getBool("logi_use_local_tts") ?: true
    }

    /**
     * The offset is in whole minutes at the current instant, including daylight saving. Integer
     * division truncates toward zero: 19 800 000 ms gives 330, and -12 600 000 ms gives -210.
     */
    private fun setClientTimezone() {
        val timeZone = TimeZone.getDefault()
        apiClient.clientTimezone = timeZone.id
        apiClient.clientTimezoneOffset =
            timeZone.getOffset(System.currentTimeMillis()) / 60000
    }

    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Takes everything after the first occurrence of the prefix. Example: "NOTES:
     * {\"action\":\"list\"}" gives "{\"action\":\"list\"}". A missing prefix or empty remainder
     * gives null.
     */
    private fun extractObservationJson(observation: String, prefix: String): String? {
        val startIndex = observation.indexOf(prefix)
        if (startIndex == -1) return null
        val jsonString = observation.substring(startIndex + prefix.length).trim()
        return jsonString.ifEmpty { null }
    }

    /**
     * Malformed JSON, and also valid JSON that is not an object (such as an array or bare string),
     * yields null, because `jsonObject` throws for non-objects.
     */
    private fun parseJsonObject(raw: String): JsonObject? = runCatching {
        json.parseToJsonElement(raw).jsonObject
    }.getOrNull()

    /**
     * Arrays, objects and JSON null yield null. Numbers and booleans come back as their text, for
     * example 5 gives "5".
     */
    private fun JsonObject.stringValue(key: String): String? =
        (get(key) as? JsonPrimitive)?.contentOrNull

    /**
     * Quoted numbers are accepted too, because the primitive's content is parsed: both 42 and "42"
     * give 42.0.
     */
    private fun JsonObject.numberValue(key: String): Double? =
        (get(key) as? JsonPrimitive)?.doubleOrNull ?: (get(key) as? JsonPrimitive)?.intOrNull?.toDouble()

    /**
     * Examples: "report" gives "report.csv", "Data.CSV" is kept as is, and blank or null gives
     * null so the caller uses its timestamped name.
     */
    private fun normalizedCsvFilename(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return if (trimmed.lowercase(Locale.ROOT).endsWith(".csv")) trimmed else "$trimmed.csv"
    }

    /**
     * Produces the creation milliseconds, a hyphen, and the first 8 hex characters of a random
     * UUID.
     */
    private fun generateNoteId(now: Long): String {
        val randomPart = UUID.randomUUID().toString().replace("-", "").take(8).lowercase(Locale.ROOT)
        return "$now-$randomPart"
    }

    /**
     * Releases the recorder, stops server-audio playback and shuts down local TTS when the
     * ViewModel is discarded.
     */
    override fun onCleared() {
        audioRecorder.release()
        audioPlayer.stop()
        localTts.shutdown()
        super.onCleared()
    }

    /**
     * Always builds a `LogiViewModel` from the application context, whatever `modelClass` is
     * requested.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LogiViewModel(context.applicationContext) as T
    }
}
