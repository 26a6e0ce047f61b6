package me.didit.sdk.testing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The stand-in server of stubs/server, started once per test run on a free local port. */
object StubBackend {
    private const val PROPERTY = "didit.stub.url"
    private val http = OkHttpClient()

    val url: String
        get() = System.getProperty(PROPERTY) ?: synchronized(StubBackend::class.java) {
            System.getProperty(PROPERTY) ?: start().also { System.setProperty(PROPERTY, it) }
        }

    private fun start(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/StubServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        return line.substringAfter(" on ").trim()
    }

    /** Creates a session from its JSON description and returns its token. */
    fun createSession(json: String): String = post("/stub/sessions", json).get("session_token").asString

    /** The session with its events and what its step endpoints recorded. */
    fun record(token: String): JsonObject = call(Request.Builder().url("$url/stub/sessions/$token"))

    fun post(path: String, json: String): JsonObject =
        call(Request.Builder().url(url + path).post(json.toRequestBody("application/json".toMediaType())))

    private fun call(request: Request.Builder): JsonObject =
        http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
}
