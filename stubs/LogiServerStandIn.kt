/*
 * Stand-in for the Logi server, for tests and local runs. It speaks the protocol of APIClient on
 * loopback, with no language model, speech recognition, speech synthesis or mail behind it: replies
 * are computed from what each request carries, and sign-in links are printed instead of mailed.
 */
package cn.welmezo.logiai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.Buffer

class LogiServerStandIn(port: Int = 0) {
    private class Session(val isDemo: Boolean, var authorized: Boolean) {
        var day: LocalDate = LocalDate.now()
        var interactions = 0
    }

    private class ApiError(val status: Int, val body: JsonObject) : Exception()

    private val sessions = mutableMapOf<String, Session>()
    private val pendingLinks = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<String, String>()
    private val markers = listOf(
        "IMAGE_GEN:", "IMAGE_GEN_ERROR:", "HTML_GEN:", "HTML_GEN_ERROR:", "DOWNLOAD_CSV:", "NOTES:", "DOWNLOAD:"
    )
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /**
     * The last sign-in link printed for each address: the stand-in's mailbox.
     */
    val mailbox = mutableMapOf<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/logi-server.php") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        try {
            val action = queryAction(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes()
            if (action == "bootstrap") {
                sendJson(exchange, 200, bootstrap(Json.parseToJsonElement(String(body)).jsonObject))
            } else if (action != null) {
                val session = session(exchange.requestHeaders.getFirst("X-CSRF-Token"))
                sendJson(exchange, 200, jsonAction(action, session, Json.parseToJsonElement(String(body)).jsonObject))
            } else {
                val fields = readMultipart(exchange, body)
                val session = session(fields["csrf_token"]?.let(::String))
                when (val formAction = fields["action"]?.let(::String)) {
                    "process_interaction" -> sendJson(exchange, 200, processInteraction(session, fields))
                    "generate_tts" -> {
                        requireAuthorized(session)
                        val wav = toneWav(String(fields["text"] ?: ByteArray(0)))
                        exchange.responseHeaders.add("Content-Type", "audio/wav")
                        exchange.sendResponseHeaders(200, wav.size.toLong())
                        exchange.responseBody.write(wav)
                    }
                    else -> throw ApiError(400, error("Unknown action: $formAction"))
                }
            }
        } catch (apiError: ApiError) {
            sendJson(exchange, apiError.status, apiError.body)
        }
    }

    private fun bootstrap(request: JsonObject): JsonObject {
        val token = UUID.randomUUID().toString()
        val demo = request.string("url_search").contains("demo")
        sessions[token] = Session(isDemo = demo, authorized = demo)
        return buildJsonObject {
            put("success", true)
            put("csrf_token", token)
            put("is_demo", demo)
            put("auth_bootstrap", buildJsonObject { put("authorized", demo) })
        }
    }

    private fun jsonAction(action: String, session: Session, request: JsonObject): JsonObject = when (action) {
        "request_auth_link" -> {
            val email = request.string("email")
            if (email.substringBefore("@", "").isEmpty() || email.substringAfter("@", "").isEmpty()) {
                failure("Invalid email address.")
            } else {
                val code = (0 until 6).map { (0..9).random() }.joinToString("")
                pendingLinks[email] = code
                mailbox[email] = "https://app-server.example/?token=$email:$code"
                println("Sign-in link for $email: ${mailbox[email]}")
                success()
            }
        }
        "consume_email_auth" -> {
            val email = request.string("email")
            if (pendingLinks[email] == null || pendingLinks[email] != request.string("auth_code")) {
                failure("Auth token expired or invalid.")
            } else {
                pendingLinks.remove(email)
                val accountCode = UUID.randomUUID().toString().replace("-", "")
                accounts[email] = accountCode
                buildJsonObject {
                    put("success", true)
                    put("email", email)
                    put("code", accountCode)
                }
            }
        }
        "validate_account" -> {
            val code = accounts[request.string("email")]
            if (code == null || code != request.string("code")) {
                failure("Credentials expired or invalid.")
            } else {
                session.authorized = true
                success()
            }
        }
        "clear_history" -> {
            requireAuthorized(session)
            success()
        }
        "summarize_for_memory" -> {
            requireAuthorized(session)
            // No model summarizes here: the summary is just the conversation's lines that begin
            // with "User:", joined in order, and a conversation with none of them fails.
            val userLines = request.string("conversation").lines().filter { it.startsWith("User:") }
            if (userLines.isEmpty()) {
                failure("Nothing to summarize.")
            } else {
                buildJsonObject {
                    put("success", true)
                    put("summary", userLines.joinToString("\n"))
                }
            }
        }
        "remember" -> {
            requireAuthorized(session)
            val merged = (request.string("ltm") + "\n" + request.string("add")).trim()
            val maxChars = (request["maxChars"] as? JsonPrimitive)?.intOrNull
            buildJsonObject {
                put("success", true)
                put("ltm_text", if (maxChars != null) merged.takeLast(maxChars) else merged)
            }
        }
        else -> throw ApiError(400, error("Unknown action: $action"))
    }

    private fun processInteraction(session: Session, fields: Map<String, ByteArray>): JsonObject {
        requireAuthorized(session)
        if (session.isDemo) {
            if (session.day != LocalDate.now()) {
                session.day = LocalDate.now()
                session.interactions = 0
            }
            if (session.interactions >= 20) {
                val retryAfter = 86_400 - LocalTime.now().toSecondOfDay()
                throw ApiError(429, buildJsonObject {
                    put("error", "Demo limited to 20 interactions per day.")
                    put("retry_after", retryAfter)
                })
            }
            session.interactions++
        }
        val ltm = String(fields["ltm_text"] ?: ByteArray(0))
        val notes = runCatching { Json.parseToJsonElement(String(fields["notes_json"]!!)).jsonArray }
            .getOrDefault(JsonArray(emptyList()))
        val audio = fields["audio_data"]
        // No speech is recognized: a spoken prompt becomes its length, read from the WAV header. A
        // 2-second clip is echoed as "Voice message (2.0 s)", and that text is what the marker
        // checks and the reply see.
        val prompt = if (audio != null) "Voice message (%.1f s)".format(wavSeconds(audio)) else
            String(fields["text_prompt"] ?: ByteArray(0))
        val lines = prompt.lines().map { it.trim() }
        val observations = lines.filter { line ->
            markers.any { line.startsWith(it) } || line == "System observation: PURGE_MEMORY"
        }
        // No tool runs: a prompt line that starts with a marker stands in for that tool's
        // observation. So "NOTES: buy milk" gives the tool NOTES, Action "tools" and "Tools used:
        // NOTES", and the purge line maps to PURGE_MEMORY.
        val tools = observations.map { if (it.startsWith("System")) "PURGE_MEMORY" else it.substringBefore(":") }
            .distinct()
        // Memory changes come only from prompt lines starting "remember: ", added below the memory
        // that was sent. Memory "a" with the line "remember: b" gives an ltm_update of "a" and "b"
        // on two lines.
        val remembered = lines.filter { it.startsWith("remember: ") }.map { it.removePrefix("remember: ") }
        // In place of a model's answer, the reply echoes the prompt with counts: "hi" with no
        // notes and no memory gives "You said: hi (0 notes, 0 memory characters)".
        val reply = "You said: $prompt (${notes.size} notes, ${ltm.length} memory characters)"
        return buildJsonObject {
            put("success", true)
            put("data", buildJsonObject {
                put("Prompt", prompt)
                put("Response", reply)
                put("Action", if (tools.isEmpty()) "reply" else "tools")
            })
            put("userPromptEcho", prompt)
            if (observations.isNotEmpty()) {
                put("observations", JsonArray(observations.map(::JsonPrimitive)))
                put("tool_status_message", "Tools used: ${tools.joinToString(", ")}")
            }
            if ("System observation: PURGE_MEMORY" in observations) put("purged", true)
            if (remembered.isNotEmpty()) {
                put("ltm_update", (listOf(ltm) + remembered).filter { it.isNotBlank() }.joinToString("\n"))
            }
        }
    }

    private fun session(token: String?): Session =
        token?.let { sessions[it] } ?: throw ApiError(403, error("Invalid or missing CSRF token."))

    private fun requireAuthorized(session: Session) {
        if (!session.authorized) throw ApiError(401, error("Not authorized."))
    }

    private fun queryAction(rawQuery: String?): String? = rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }
        ?.firstOrNull { it[0] == "action" }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    private fun readMultipart(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(400, error("Missing action."))
        val fields = mutableMapOf<String, ByteArray>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())
                    ?.groupValues?.get(1) ?: continue
                fields[name] = part.body.readByteArray()
            }
        }
        return fields
    }

    /**
     * Length of a PCM WAV from its header: the data size over the byte rate.
     */
    private fun wavSeconds(wav: ByteArray): Double {
        if (wav.size < 44) return 0.0
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = header.getInt(28)
        return if (byteRate > 0) header.getInt(40).toDouble() / byteRate else 0.0
    }

    /**
     * A quiet 440 Hz tone, 16 kHz mono 16-bit: 0.3 s plus 50 ms for each character of the text.
     */
    private fun toneWav(text: String): ByteArray {
        val samples = 4_800 + 800 * text.length
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        wav.putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((2_000 * sin(2 * PI * 440 * i / 16_000)).toInt().toShort())
        return wav.array()
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.string(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun success() = buildJsonObject { put("success", true) }

    private fun failure(message: String) = buildJsonObject {
        put("success", false)
        put("error", message)
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }

    companion object {
        /**
         * Starts the stand-in on the port given as the first argument (8080 without one).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LogiServerStandIn(args.firstOrNull()?.toInt() ?: 8080)
            println("Logi server stand-in listening on ${server.baseUrl}")
        }
    }
}
