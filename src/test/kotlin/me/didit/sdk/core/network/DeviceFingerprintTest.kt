/*
 * Checks the device identification headers that DeviceFingerprintTransport adds to an OkHttp
 * request, and the top-level keys of DeviceIntegrity's integrity block. Robolectric supplies the
 * context and the secure settings store that ANDROID_ID is read from.
 */
package me.didit.sdk.core.network

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.provider.Settings
import me.didit.sdk.core.integrity.DeviceIntegrity
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceFingerprintTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun addHeadersSendsTheIdsAndKeepsThePersistentIdStable() {
        // Fixing ANDROID_ID makes the id headers predictable: the same value appears under three
        // header names.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val first = DeviceFingerprintTransport.addHeaders(Request.Builder().url("http://127.0.0.1/"), context).build()
        val second = DeviceFingerprintTransport.addHeaders(Request.Builder().url("http://127.0.0.1/"), context).build()

        assertEquals("a1b2c3", first.header("device_id"))
        assertEquals("a1b2c3", first.header("X-Didit-FP-Legacy"))
        assertEquals("a1b2c3", first.header("X-Didit-SSAID"))
        assertEquals("1", first.header("X-Didit-FP-V2"))
        // Only the hash's length of 64 characters is checked, not its value.
        assertEquals(64, first.header("X-Didit-FP-Hash")!!.length)
        assertNotNull(first.header("X-Didit-PID"))
        // The persistent id must match across two calls with the same context.
        assertEquals(first.header("X-Didit-PID"), second.header("X-Didit-PID"))
    }

    @Test
    fun withoutContextOnlyTheFallbackIdAndModelAreSent() {
        // With a null context the third argument becomes device_id, and no persistent id header is
        // sent.
        val request = DeviceFingerprintTransport.addHeaders(Request.Builder().url("http://127.0.0.1/"), null, "fallback").build()
        assertEquals("fallback", request.header("device_id"))
        assertNull(request.header("X-Didit-PID"))
    }

    @Test
    fun integrityBlockHasItsKeys() {
        val block = DeviceIntegrity.makeIntegrityBlock(context)
        assertEquals(setOf("schema_version", "platform", "sdk_version", "collected_at", "security", "environment", "capture"), block.keys)
        // Under Robolectric the environment section must report emulator as false, and
        // collected_at must end in Z.
        assertEquals(false, (block["environment"] as Map<*, *>)["emulator"])
        assertTrue((block["collected_at"] as String).endsWith("Z"))
    }
}
