/*
 * Hosts the single screen and acts as its own ViewModelStoreOwner, keeping the store across
 * configuration changes so the view model survives them. Every snapshot state write anywhere
 * triggers postRedraw, which coalesces writes into one posted render on the main thread. render
 * copies the view model's state into the views, and the log list adapter reads from a local copy
 * that is swapped only when the view model hands over a new list. Clicks, touches and typing call
 * straight into the view model. Deep links from the launch intent and from later intents are
 * passed to handleIncomingUri.
 */
package cn.welmezo.logiai

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * The app's only screen. It binds the view model's state to plain views and redraws whenever that
 * state changes.
 */
class MainActivity : Activity(), ViewModelStoreOwner {
    /**
     * Set in onCreate before anything reads viewModelStore, either to the retained store or to a
     * new one.
     */
    private lateinit var store: ViewModelStore
    override val viewModelStore: ViewModelStore get() = store

    private lateinit var viewModel: LogiViewModel
    /**
     * Handle for the global snapshot write observer; disposed in onDestroy so a destroyed activity
     * stops redrawing.
     */
    private lateinit var writeObserver: ObserverHandle
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True while a redraw is posted but not yet run, so a burst of writes costs one render.
     */
    private var redrawPosted = false
    /**
     * The list the adapter shows, compared by identity with the view model's list in render.
     */
    private var shownEntries = emptyList<LogEntry>()

    /**
     * Reads only shownEntries, so rows change only after render swaps the list and calls
     * notifyDataSetChanged.
     */
    private val logAdapter = object : BaseAdapter() {
        override fun getCount() = shownEntries.size

        override fun getItem(position: Int) = shownEntries[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
            val entry = shownEntries[position]
            // Entries without a label are titled by their type name, for example IMAGE_GEN.
            view.requireViewById<TextView>(android.R.id.text1).text = entry.label ?: entry.type.name
            view.requireViewById<TextView>(android.R.id.text2).text = entry.text
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The store outlives a configuration change, so the same view model comes back.
        val retained = lastNonConfigurationInstance as? ViewModelStore
        store = retained ?: ViewModelStore()
        viewModel = ViewModelProvider(this, LogiViewModel.Factory(this))[LogiViewModel::class.java]
        bindViews()
        writeObserver = Snapshot.registerGlobalWriteObserver { postRedraw() }

        // Only a fresh store, meaning not a configuration change, starts the app, so rotation does
        // not initialize it twice.
        if (retained == null) {
            viewModel.initializeApp()
        }
        // The answer arrives in onRequestPermissionsResult under MIC_PERMISSION_REQUEST.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC_PERMISSION_REQUEST)
        }
        intent?.data?.let(viewModel::handleIncomingUri)
        // Draws once straight away instead of waiting for the first state write.
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it rather than the launch intent.
        setIntent(intent)
        intent.data?.let(viewModel::handleIncomingUri)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MIC_PERMISSION_REQUEST) {
            // An empty grantResults, as when the request is interrupted, gives null from
            // firstOrNull and counts as denied.
            viewModel.onMicrophonePermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onRetainNonConfigurationInstance(): Any = viewModelStore

    override fun onDestroy() {
        // The store is cleared only when the activity is finishing; on a configuration change it
        // is kept for the next instance.
        writeObserver.dispose()
        if (isFinishing) {
            viewModelStore.clear()
        }
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        requireViewById<Button>(R.id.start_pause).setOnClickListener { viewModel.toggleStartPause() }
        requireViewById<Button>(R.id.copy).setOnClickListener { viewModel.copyConversationLogToClipboard() }
        requireViewById<Switch>(R.id.keyboard_switch).setOnClickListener { viewModel.toggleKeyboardMode() }
        requireViewById<Switch>(R.id.voice_switch).setOnClickListener { viewModel.toggleVoice() }
        requireViewById<Switch>(R.id.auto_switch).setOnClickListener { viewModel.toggleAutoMode() }
        requireViewById<Button>(R.id.send).setOnClickListener { viewModel.submitTextInput() }
        requireViewById<Button>(R.id.guest).setOnClickListener { viewModel.continueAsGuestDemo() }
        requireViewById<Button>(R.id.start_logi).setOnClickListener { viewModel.startLogiAfterUserGesture() }
        // Returning true consumes every event, so the button's click never fires; moves and other
        // actions are ignored.
        requireViewById<Button>(R.id.talk).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> viewModel.beginPushToTalk()
                MotionEvent.ACTION_UP -> viewModel.endPushToTalk()
                MotionEvent.ACTION_CANCEL -> viewModel.cancelPushToTalk()
            }
            true
        }
        requireViewById<EditText>(R.id.text_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Each keystroke writes the view model; render compares before calling setText,
                // which keeps this from looping.
                viewModel.textInput = s.toString()
            }
        })
        requireViewById<Button>(R.id.send_link).setOnClickListener {
            val authError = requireViewById<TextView>(R.id.auth_error)
            val localPart = requireViewById<EditText>(R.id.email_local).text.toString().trim()
            authError.text = ""
            // The auth error text is cleared first, and any exception thrown by
            // sendAuthenticationLink shows its message there.
            viewModel.viewModelScope.launch {
                try {
                    viewModel.sendAuthenticationLink(localPart)
                } catch (error: Exception) {
                    authError.text = error.localizedMessage ?: "Unknown error"
                }
            }
        }
        val log = requireViewById<ListView>(R.id.log)
        log.adapter = logAdapter
        log.setOnItemClickListener { _, _, position, _ -> openEntry(shownEntries[position]) }
    }

    private fun openEntry(entry: LogEntry) {
        // IMAGE_GEN and HTML_GEN open their URL if one is set; DOWNLOAD shares its text, as
        // text/csv when the label ends in ".csv" and as text/plain otherwise, including for a null
        // label.
        when (entry.type) {
            LogEntryType.IMAGE_GEN, LogEntryType.HTML_GEN ->
                entry.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            LogEntryType.DOWNLOAD -> {
                val send = Intent(Intent.ACTION_SEND)
                    .setType(if (entry.label.orEmpty().endsWith(".csv")) "text/csv" else "text/plain")
                    .putExtra(Intent.EXTRA_TEXT, entry.text)
                    .putExtra(Intent.EXTRA_TITLE, entry.label)
                startActivity(Intent.createChooser(send, entry.label))
            }
            else -> Unit
        }
    }

    private fun postRedraw() {
        if (redrawPosted) return
        redrawPosted = true
        mainHandler.post {
            // Cleared before render, so writes made during render post a fresh redraw instead of
            // being lost.
            redrawPosted = false
            Snapshot.sendApplyNotifications()
            render()
        }
    }

    private fun render() {
        val status = requireViewById<TextView>(R.id.status)
        status.text = viewModel.statusMessageToDisplay
        status.setTextColor(getColor(if (viewModel.hasError) R.color.status_error else R.color.status_text))
        requireViewById<View>(R.id.loading).visibility = if (viewModel.isLoading) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.auth_panel).visibility =
            if (viewModel.showAuthModal && !viewModel.showStartModal) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.start_logi).visibility = if (viewModel.showStartModal) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.keyboard_panel).visibility = if (viewModel.keyboardMode) View.VISIBLE else View.GONE

        val ready = viewModel.isReady
        val startPause = requireViewById<Button>(R.id.start_pause)
        startPause.isEnabled = ready
        // The button reads Start only in IDLE; every other state offers Pause.
        startPause.setText(if (viewModel.conversationState == ConversationState.IDLE) R.string.start else R.string.pause)
        val talk = requireViewById<Button>(R.id.talk)
        // Stays enabled while recording so that releasing the button still reaches it.
        talk.isEnabled = ready && (viewModel.pushToTalkEnabled || viewModel.isRecording)
        talk.setText(if (viewModel.isRecording) R.string.recording else R.string.hold_to_talk)
        bindSwitch(R.id.keyboard_switch, viewModel.keyboardMode, ready)
        bindSwitch(R.id.voice_switch, viewModel.voiceEnabled, ready)
        bindSwitch(R.id.auto_switch, viewModel.autoMode, ready)
        requireViewById<Button>(R.id.copy).isEnabled = ready
        requireViewById<Button>(R.id.send).isEnabled = ready
        val textInput = requireViewById<EditText>(R.id.text_input)
        // setText fires the TextWatcher and moves the cursor, so it runs only when the text really
        // differs.
        if (textInput.text.toString() != viewModel.textInput) {
            textInput.setText(viewModel.textInput)
        }

        // Relies on the view model replacing its list for each change; the same list instance
        // triggers no update.
        if (shownEntries !== viewModel.logEntries) {
            shownEntries = viewModel.logEntries
            logAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The switches use click listeners, so setting isChecked here does not call the view model's
     * toggles.
     */
    private fun bindSwitch(id: Int, checked: Boolean, enabled: Boolean) {
        val switch = requireViewById<Switch>(id)
        switch.isChecked = checked
        switch.isEnabled = enabled
    }

    private companion object {
        const val MIC_PERMISSION_REQUEST = 1
    }
}
