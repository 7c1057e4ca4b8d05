/*
 * Wraps a single PHP endpoint in suspend functions that perform blocking OkHttp calls on the IO
 * dispatcher. Before any call goes out, a bootstrap POST obtains a CSRF token, which is cached in
 * csrfToken and reused until resetSessionState or a forced refresh clears it. JSON actions go
 * through makeApiRequest, which puts the action in the query string. Chat, audio and TTS calls
 * post multipart forms that carry the action as a form field. Each response passes through
 * executeForString or executeForBytes, which turn HTTP 401 and other non-2xx replies into
 * exceptions. One CookieManager backs OkHttp's cookie jar, and the timezone values are sent as
 * headers on every request and also stored as cookies.
 */
package cn.welmezo.logiai

import java.io.File
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class APIClient {
    /**
     * The base URL is read once, at construction, from the logi.baseUrl system property. cookieUri
     * and cookieDomain are derived from it, so changing the property later has no effect on an
     * existing client.
     */
    private val baseUrl = System.getProperty("logi.baseUrl") ?: "https://app-server.example"
    private val apiPath = "/logi-server.php"
    private val cookieUri = URI(baseUrl)
    private val cookieDomain = cookieUri.host ?: "app-server.example"

    /**
     * This manager backs OkHttp's JavaNetCookieJar and is also written directly by setCookie.
     * Cookies added by hand are therefore sent on later requests, and ACCEPT_ALL keeps every
     * cookie the server sets.
     */
    private val cookieManager = CookieManager().apply {
        setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }

    /**
     * With ignoreUnknownKeys, extra fields in a server reply are skipped instead of failing
     * decoding, so the response classes only need to declare the fields they read.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Makes concurrent callers that lack a token wait for one bootstrap request instead of each
     * sending their own.
     */
    private val bootstrapMutex = Mutex()

    private val client = OkHttpClient.Builder()
        .cookieJar(JavaNetCookieJar(cookieManager))
        .connectTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    // CSRF
    private var csrfToken: String? = null

    /**
     * Only fetchBootstrap and resetSessionState change this value. It reflects the last bootstrap
     * reply, or false after a reset.
     */
    var isDemo: Boolean = false
        private set

    /**
     * Assigning this setter or clientTimezoneOffset's tries to refresh the cookies. The cookies
     * are written only once both values are non-null.
     */
    var clientTimezone: String? = null
        set(value) {
            field = value
            updateClientTimezoneCookiesIfPossible()
        }

    var clientTimezoneOffset: Int? = null
        set(value) {
            field = value
            updateClientTimezoneCookiesIfPossible()
        }

    /**
     * Clearing the token makes the next request bootstrap again. Stored cookies, including the
     * timezone cookies, are left in place.
     */
    fun resetSessionState() {
        csrfToken = null
        isDemo = false
    }

    /**
     * forceRefresh discards any cached token, and "?demo" is sent as url_search in the bootstrap
     * body. The result is true only when the server reports both authorized and demo mode.
     */
    suspend fun startDemoSession(): Boolean {
        val result = fetchBootstrap(urlSearch = "?demo", forceRefresh = true)
        return result.authorized && result.isDemo
    }

    suspend fun requestAuthLink(email: String) {
        val request = AuthRequest(email = email, client = "android")
        val response: AuthResponse = makeApiRequest("request_auth_link", request)
        if (!response.success) {
            throw AuthFailedException(response.error ?: "Unknown error")
        }
    }

    /**
     * Returns true or throws; there is no path that returns false.
     */
    suspend fun validateAccount(email: String, code: String): Boolean {
        val request = ValidateRequest(email = email, code = code)
        val response: ValidateResponse = makeApiRequest("validate_account", request)
        if (!response.success) {
            throw AuthFailedException(response.error ?: "Credentials expired or invalid.")
        }
        return true
    }

    /**
     * A reply with success true is still rejected if email or code is null or blank. The fallback
     * message is used only when the server gave no error text.
     */
    suspend fun consumeEmailAuth(email: String, authCode: String): Pair<String, String> {
        val request = ConsumeRequest(email = email, authCode = authCode)
        val response: ConsumeResponse = makeApiRequest("consume_email_auth", request)
        val outEmail = response.email
        val outCode = response.code
        if (!response.success || outEmail.isNullOrBlank() || outCode.isNullOrBlank()) {
            throw AuthFailedException(response.error ?: "Auth token expired or invalid.")
        }
        return Pair(outEmail, outCode)
    }

    /**
     * A false success flag arrives with a 2xx status, yet it is reported as ServerException(500).
     */
    suspend fun clearHistory() {
        val response: ClearHistoryResponse = makeApiRequest("clear_history", EmptyRequest())
        if (!response.success) {
            throw ServerException(500)
        }
    }

    /**
     * A false success flag and a missing summary both end in ServerException(500), because takeIf
     * yields null in either case.
     */
    suspend fun summarizeForMemory(conversation: String): String {
        val request = SummarizeRequestPayload(conversation)
        val response: SummarizeResponsePayload = makeApiRequest("summarize_for_memory", request)
        return response.summary?.takeIf { response.success } ?: throw ServerException(500)
    }

    suspend fun remember(ltm: String, add: String, maxChars: Int? = null): String {
        val request = RememberRequestPayload(ltm, add, maxChars)
        val response: RememberResponsePayload = makeApiRequest("remember", request)
        return response.ltmText?.takeIf { response.success } ?: throw ServerException(500)
    }

    /**
     * The CSRF token is sent twice, as the csrf_token form field and as the X-CSRF-Token header.
     * The action goes in the form body, not the query string.
     */
    suspend fun chat(message: String, ltm: String, notes: List<Note>): ChatResponse {
        val token = fetchCsrfToken()
        val notesJson = json.encodeToString(notes)

        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "process_interaction")
            .addFormDataPart("csrf_token", token)
            .addFormDataPart("text_prompt", message)
            .addFormDataPart("ltm_text", ltm)
            .addFormDataPart("notes_json", notesJson)
            .build()

        val request = Request.Builder()
            .url(baseUrl + apiPath)
            .post(requestBody)
            .header("X-CSRF-Token", token)
            .applyTimezoneHeaders()
            .build()

        val body = executeForString(request)
        val parsed = json.decodeFromString<ProcessInteractionResponse>(body)
        if (!parsed.success) throw InvalidResponseException()

        // Missing fields fall back to defaults: a null data or response gives an empty text, and a
        // null purged becomes false.
        return ChatResponse(
            text = parsed.data?.response ?: "",
            ltmUpdate = parsed.ltmUpdate,
            purged = parsed.purged ?: false,
            observations = parsed.observations,
            toolStatusMessage = parsed.toolStatusMessage
        )
    }

    /**
     * The audio is written to a temp file because the request body streams from that file. The
     * file is created before the try block, and the finally block deletes it whether the call
     * succeeds or throws.
     */
    suspend fun processAudioInteraction(audioData: ByteArray, ltm: String, notes: List<Note>): ChatResponse {
        val token = fetchCsrfToken()
        val tempFile = withContext(Dispatchers.IO) {
            File.createTempFile("user_audio", ".wav").apply { writeBytes(audioData) }
        }

        return try {
            val notesJson = json.encodeToString(notes)
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "process_interaction")
                .addFormDataPart("csrf_token", token)
                .addFormDataPart("audio_data", "user_audio.wav", tempFile.asRequestBody("audio/wav".toMediaType()))
                .addFormDataPart("ltm_text", ltm)
                .addFormDataPart("notes_json", notesJson)
                .build()

            val request = Request.Builder()
                .url(baseUrl + apiPath)
                .post(requestBody)
                .header("X-CSRF-Token", token)
                .applyTimezoneHeaders()
                .build()

            val body = executeForString(request)
            val parsed = json.decodeFromString<ProcessInteractionResponse>(body)
            if (!parsed.success) throw InvalidResponseException()

            // Prefers the server's userPromptEcho and falls back to data.prompt. A blank result
            // becomes null, so callers see either real text or nothing.
            val transcribedText = (parsed.userPromptEcho ?: parsed.data?.prompt)
                ?.takeIf { it.isNotBlank() }

            ChatResponse(
                text = parsed.data?.response ?: "",
                ltmUpdate = parsed.ltmUpdate,
                purged = parsed.purged ?: false,
                observations = parsed.observations,
                transcribedPrompt = transcribedText,
                toolStatusMessage = parsed.toolStatusMessage
            )
        } finally {
            withContext(Dispatchers.IO) {
                tempFile.delete()
            }
        }
    }

    /**
     * Returns the raw response bytes without JSON parsing, so only the HTTP status decides failure
     * here.
     */
    suspend fun textToSpeech(text: String): ByteArray {
        val token = fetchCsrfToken()
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "generate_tts")
            .addFormDataPart("csrf_token", token)
            .addFormDataPart("text", text)
            .build()

        val request = Request.Builder()
            .url(baseUrl + apiPath)
            .post(requestBody)
            .header("X-CSRF-Token", token)
            .applyTimezoneHeaders()
            .build()

        return executeForBytes(request)
    }

    /**
     * Reified type parameters let encodeToString and decodeFromString use the concrete types from
     * each call site. The endpoint is inserted into the query string as given, without URL
     * encoding.
     */
    private suspend inline fun <reified ResponseT, reified RequestT> makeApiRequest(
        endpoint: String,
        body: RequestT
    ): ResponseT {
        val token = fetchCsrfToken()
        val requestBody = json.encodeToString(body).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl$apiPath?action=$endpoint")
            .post(requestBody)
            .header("Content-Type", "application/json")
            .header("X-CSRF-Token", token)
            .applyTimezoneHeaders()
            .build()

        val responseBody = executeForString(request)
        return json.decodeFromString<ResponseT>(responseBody)
    }

    // Bootstrap and authorization gate
    @Serializable
    private data class AuthBootstrap(
        val authorized: Boolean? = null
    )

    /**
     * Sent as the bootstrap body. Its url_search value lets the server pick the session mode, for
     * example "?demo".
     */
    @Serializable
    private data class BootstrapRequest(
        @SerialName("url_search")
        val urlSearch: String
    )

    @Serializable
    private data class BootstrapResponse(
        val success: Boolean,
        @SerialName("csrf_token")
        val csrfToken: String? = null,
        @SerialName("is_demo")
        val isDemo: Boolean? = null,
        @SerialName("auth_bootstrap")
        val authBootstrap: AuthBootstrap? = null
    )

    /**
     * When the token comes from the cache, authorized is always reported as true, whatever the
     * original bootstrap said.
     */
    private data class BootstrapResult(
        val token: String,
        val isDemo: Boolean,
        val authorized: Boolean
    )

    /**
     * Parsed only from the bodies of non-2xx replies in buildServerException.
     */
    @Serializable
    private data class ErrorResponse(
        val error: String? = null,
        @SerialName("retry_after")
        val retryAfter: Int? = null
    )

    /**
     * The server's keys for this payload are capitalised: Prompt, Response and Action.
     */
    @Serializable
    private data class ProcessInteractionPayload(
        @SerialName("Prompt")
        val prompt: String? = null,
        @SerialName("Response")
        val response: String? = null,
        @SerialName("Action")
        val action: String? = null
    )

    /**
     * userPromptEcho has no SerialName, so it is read from a JSON key with exactly that camel-case
     * name.
     */
    @Serializable
    private data class ProcessInteractionResponse(
        val success: Boolean,
        val data: ProcessInteractionPayload? = null,
        val userPromptEcho: String? = null,
        @SerialName("ltm_update")
        val ltmUpdate: String? = null,
        val purged: Boolean? = null,
        val observations: List<String>? = null,
        @SerialName("tool_status_message")
        val toolStatusMessage: String? = null
    )

    private suspend fun fetchCsrfToken(): String {
        return fetchBootstrap().token
    }

    /**
     * There is a lock-free fast path that returns the cached token, and a second check under the
     * mutex for callers that waited. A forced refresh clears state before taking the lock and
     * skips both checks, so it always sends a new request.
     */
    private suspend fun fetchBootstrap(
        urlSearch: String = "",
        forceRefresh: Boolean = false
    ): BootstrapResult {
        if (forceRefresh) {
            resetSessionState()
        } else {
            csrfToken?.let { token ->
                return BootstrapResult(token, isDemo, true)
            }
        }

        return bootstrapMutex.withLock {
            // Another caller may have completed the bootstrap while we waited for the lock
            if (!forceRefresh) {
                csrfToken?.let { token ->
                    return@withLock BootstrapResult(token, isDemo, true)
                }
            }

            // The bootstrap request carries no CSRF header, since it is the call that obtains the
            // token.
            val requestBody = json.encodeToString(BootstrapRequest(urlSearch))
                .toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$baseUrl$apiPath?action=bootstrap")
                .post(requestBody)
                .header("Content-Type", "application/json")
                .applyTimezoneHeaders()
                .build()

            val body = executeForString(request)
            val response = json.decodeFromString<BootstrapResponse>(body)

            // A reply with success false, or with a missing or blank token, raises
            // InvalidResponseException and leaves the cached state unchanged.
            val token = response.csrfToken
                ?.takeIf { response.success && it.isNotBlank() }
                ?: throw InvalidResponseException()

            csrfToken = token
            isDemo = response.isDemo ?: false
            val authorized = response.authBootstrap?.authorized ?: false

            BootstrapResult(token, isDemo, authorized)
        }
    }

    /**
     * A blank timezone is omitted. The offset is sent as its decimal string, so -480 becomes
     * "-480".
     */
    private fun Request.Builder.applyTimezoneHeaders(): Request.Builder {
        clientTimezone
            ?.takeIf { it.isNotBlank() }
            ?.let { header("X-Client-Timezone", it) }
        clientTimezoneOffset?.let { header("X-Client-Timezone-Offset", it.toString()) }
        return this
    }

    private fun updateClientTimezoneCookiesIfPossible() {
        val timezone = clientTimezone ?: return
        val offset = clientTimezoneOffset ?: return
        setCookie("client_tz", timezone)
        setCookie("client_tz_offset", offset.toString())
    }

    /**
     * secure = true means the cookie store attaches these cookies only to HTTPS requests for
     * cookieDomain.
     */
    private fun setCookie(name: String, value: String) {
        val cookie = HttpCookie(name, value).apply {
            domain = cookieDomain
            path = "/"
            secure = true
            maxAge = 60L * 60L * 24L * 365L // 1 year
        }
        cookieManager.cookieStore.add(cookieUri, cookie)
    }

    /**
     * The 401 check comes before isSuccessful, so unauthorised replies become
     * UnauthorizedException rather than ServerException. The use block closes the response on
     * every path, including the throws.
     */
    private suspend fun executeForString(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            if (response.code == 401) {
                throw UnauthorizedException()
            }
            if (!response.isSuccessful) {
                throw response.buildServerException()
            }
            response.body?.string() ?: throw InvalidResponseException()
        }
    }

    /**
     * Follows the same status handling as executeForString but reads the body as bytes, for binary
     * payloads such as TTS audio.
     */
    private suspend fun executeForBytes(request: Request): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            if (response.code == 401) {
                throw UnauthorizedException()
            }
            if (!response.isSuccessful) {
                throw response.buildServerException()
            }
            response.body?.bytes() ?: throw InvalidResponseException()
        }
    }

    /**
     * Failures while reading or parsing the error body are swallowed, so this always produces an
     * exception. For example, a 429 with {"error":"Busy","retry_after":30} gives "Busy Try again
     * in 30 seconds." An empty body gives "Server error: 429".
     */
    private fun Response.buildServerException(): ServerException {
        val rawBody = try {
            body?.string().orEmpty()
        } catch (_: Throwable) {
            ""
        }

        val parsed = if (rawBody.isNotBlank()) {
            try {
                json.decodeFromString<ErrorResponse>(rawBody)
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }

        val message = buildString {
            append(parsed?.error?.takeIf { it.isNotBlank() } ?: "Server error: $code")
            // A retry_after of zero or less is ignored.
            parsed?.retryAfter
                ?.takeIf { it > 0 }
                ?.let { append(" Try again in $it seconds.") }
        }

        return ServerException(code, message)
    }
}
