// Stand-in for the device: the phone's NFC reader with an identity document's chip held to it.
// There is no chip here, so the chip's contents come from the stand-in server (stubs/server), which
// keeps the chip data that a run put in its session's config (README "NFC"). It has only the members
// that NfcManager calls.
package me.didit.sdk.features.nfc.chip

import android.nfc.TagLostException
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The chip refused the access key. */
class ChipAccessDeniedException(message: String) : IOException(message)

/** The reader of the session [token] on the server at [baseUrl]. */
class NfcChipReader(private val baseUrl: String, private val token: String) {
    /** Returns once a document's chip is in the field; a session without chip data never has one. */
    suspend fun awaitChip(): Chip {
        val body = withContext(Dispatchers.IO) {
            val request = Request.Builder().url("${baseUrl.trimEnd('/')}/stub/sessions/$token/nfc/chip").build()
            http.newCall(request).execute().use { it.body?.string() ?: throw IOException("No reply") }
        }
        val json = JsonParser.parseString(body).asJsonObject
        val groups = json.get("data_groups")?.takeIf { it.isJsonObject }?.asJsonObject ?: awaitCancellation()
        val failAt = json.get("fail_at")?.takeIf { it.isJsonPrimitive }?.asString
        return Chip(groups.entrySet().associate { (name, value) -> name to value.asString.toByteArray() }, failAt)
    }

    /** The chip in the field; it fails where the run's `fail_at` says ("authentication" or a data group). */
    class Chip internal constructor(private val files: Map<String, ByteArray>, private val failAt: String?) {
        val dataGroups: List<String> get() = files.keys.toList()

        fun authenticate() {
            if (failAt == "authentication") throw ChipAccessDeniedException("Access denied")
        }

        fun read(name: String): ByteArray {
            if (failAt == name) throw TagLostException("Tag was lost.")
            return files[name] ?: throw IOException("No such file: $name")
        }
    }

    private companion object {
        val http = OkHttpClient()
    }
}
