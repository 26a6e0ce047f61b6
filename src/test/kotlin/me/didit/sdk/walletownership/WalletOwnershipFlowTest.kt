package me.didit.sdk.walletownership

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtatix.appkit.client.AppKit
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hosted flow as an app starts it: present -> activity -> screen -> stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WalletOwnershipFlowTest {
    @get:Rule
    val compose = flowComposeRule()

    private val address = "0x52908400098527886E0F7030069857D2E4169EE7"
    private val results = mutableListOf<Boolean>()
    private lateinit var scenario: ActivityScenario<WalletOwnershipActivity>

    @Before
    fun setUp() {
        AppKit.disconnect({}, {})
        System.setProperty("appkit.account", address)
    }

    /** The screen of each test goes with it, so nothing of it is left running into the next. */
    @After
    fun closeScreen() {
        // Tests that never call present, such as the API test, leave scenario unset.
        if (::scenario.isInitialized) scenario.close()
    }

    private fun widget(vararg methods: String, extra: String = ""): String {
        val list = methods.joinToString { "\"$it\"" }
        return StubBackend.post("/stub/widgets", """{"chain": "ETH", "wallet_address": "$address", "vasp_name": "Acme",
            "allowed_methods": [$list] $extra}""").get("widget_token").asString
    }

    /** What the stand-in recorded for the widget's [method] proof. */
    private fun proof(token: String, method: String): JsonObject {
        val body = OkHttpClient().newCall(Request.Builder().url("${StubBackend.url}/stub/widgets/$token").build())
            .execute().use { it.body!!.string() }
        // single throws if the widget has no proof for the method or more than one.
        return JsonParser.parseString(body).asJsonObject.getAsJsonArray("proofs").map { it.asJsonObject }
            .single { it.get("method").asString == method }
    }

    private fun present(token: String) {
        // With autoAdvance off, the test clock moves only when the test drives it.
        compose.mainClock.autoAdvance = false
        val app = ApplicationProvider.getApplicationContext<Application>()
        val entry = WalletOwnershipEntry()
        entry.configure(app, "test-project")
        entry.present(app, token, StubBackend.url) { results += it }
        // The entry starts the activity through the application; Robolectric records that intent,
        // and it is launched here.
        scenario = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    private fun shows(matcher: SemanticsMatcher) =
        runCatching { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    /**
     * Polls through FlowRunner.pump with a limit of 30_000 until a node with the text exists, and
     * when enabled is true, until it is also enabled.
     */
    private fun waitFor(text: String, enabled: Boolean = false) = FlowRunner.pump(compose, 30_000) {
        shows(if (enabled) hasText(text) and isEnabled() else hasText(text))
    }

    private fun tap(text: String) {
        waitFor(text, enabled = true)
        // The click action, since rows low in a scrolling body may be out of view.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun messageSigningConnectsTheKitSignsTheChallengeAndCompletes() {
        val token = widget("MESSAGE_SIGNING", extra = """, "callback_url": "https://acme.example/done"""")
        present(token)
        waitFor("WalletConnect")
        tap("Sign message")
        tap("Stand-in Wallet")
        waitFor("Wallet verified")
        compose.onNodeWithText("Your wallet ownership has been verified. Redirecting…").assertExists()

        val proof = proof(token, "MESSAGE_SIGNING")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((address.lowercase() + proof.get("challenge").asString).toByteArray())
        assertEquals("0x" + digest.joinToString("") { "%02x".format(it) }, proof.get("signature").asString)
        assertEquals("VERIFIED", proof.get("status").asString)

        // The result reaches the callback only after Continue; the pump waits for it before
        // asserting a single true.
        tap("Continue")
        FlowRunner.pump(compose) { results.isNotEmpty() }
        assertEquals(listOf(true), results)
    }

    @Test
    fun aConnectedAccountOtherThanTheWidgetsIsRefused() {
        // Set before present, so the kit's wallet approves with this account rather than the
        // widget's address.
        System.setProperty("appkit.account", "0x1111111111111111111111111111111111111111")
        val token = widget("MESSAGE_SIGNING")
        present(token)
        tap("Sign message")
        tap("Stand-in Wallet")
        waitFor("The connected account does not match this wallet address. Switch accounts and try again.")
        // A mismatched account ends the kit's session and sends no signature to the server.
        assertEquals(null, AppKit.getActiveSession())
        assertFalse(proof(token, "MESSAGE_SIGNING").has("signature"))
    }

    @Test
    fun satoshiTestSendsTheTrimmedTxidAndCompletes() {
        val token = widget("SATOSHI_TEST")
        present(token)
        waitFor("Verify transaction")
        val initiated = proof(token, "SATOSHI_TEST")
        waitFor(initiated.get("expected_amount").asString)
        compose.onNodeWithText(initiated.get("deposit_address").asString).assertExists()
        val txid = "ab".repeat(32)
        // The id is typed with surrounding spaces; the server must receive the 64 characters
        // without them.
        compose.onNodeWithText("Transaction ID").performTextInput("  $txid ")
        tap("Verify transaction")
        waitFor("Wallet verified")
        assertEquals(txid, proof(token, "SATOSHI_TEST").get("txid").asString)
        // Reaching the verified screen reports nothing until Continue is tapped.
        assertTrue(results.isEmpty())
    }

    @Test
    fun aFailedVerificationShowsTheErrorAndDoesNotComplete() {
        val token = widget("SATOSHI_TEST")
        present(token)
        waitFor("Transaction ID")
        compose.onNodeWithText("Transaction ID").performTextInput("not-a-transaction")
        tap("Verify transaction")
        waitFor("We could not verify this transaction. Check the transaction ID and try again.")
        val proof = proof(token, "SATOSHI_TEST")
        assertEquals("PENDING", proof.get("status").asString)
        // One attempt is counted while the proof stays PENDING and no verified screen appears.
        assertEquals(1, proof.get("attempts").asInt)
        assertFalse(shows(hasText("Wallet verified")))
        assertTrue(results.isEmpty())
    }

    @Test
    fun aScreenshotIsUploadedAndWaitsForReview() {
        val token = widget("SCREENSHOT")
        present(token)
        val image = byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xe0.toByte(), 1, 2, 3, 4)
        val uri = Uri.parse("content://photos/wallet-shot.jpg")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric's content resolver serves these eight bytes for the uri the picker returns.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        tap("Wallet screenshot")
        scenario.onActivity {
            // Tapping the row opens a picker for a result; the shadow activity hands back
            // RESULT_OK with the uri.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("wallet-shot.jpg")
        tap("Submit screenshot")
        waitFor("Screenshot under review")
        val file = proof(token, "SCREENSHOT").getAsJsonObject("file")
        // The server records its own file name, content type and the byte count of the upload, not
        // the name shown on screen.
        assertEquals("wallet.jpg", file.get("file_name").asString)
        assertEquals("image/jpeg", file.get("content_type").asString)
        assertEquals(image.size, file.get("size").asInt)
        assertEquals("IN_REVIEW", proof(token, "SCREENSHOT").get("status").asString)
        assertTrue(results.isEmpty())
    }

    @Test
    fun selfDeclarationIsChosenInThePickerAndReportsOnce() {
        // With four allowed methods, the flow opens on a method picker that names the widget's
        // vasp_name.
        val token = widget("MESSAGE_SIGNING", "SATOSHI_TEST", "SCREENSHOT", "SELF_DECLARATION")
        present(token)
        waitFor("Requested by Acme")
        tap("Self-declaration")
        tap("I declare that I own and control this wallet.")
        tap("Submit declaration")
        waitFor("Wallet verified")
        assertEquals("VERIFIED", proof(token, "SELF_DECLARATION").get("status").asString)
        tap("Continue")
        FlowRunner.pump(compose) { results.isNotEmpty() }
        // Continue finishes the activity, and closing the scenario lets the test check that the
        // callback fired exactly once and that WalletOwnershipActivity.onCompleted is back to
        // null.
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
        assertEquals(listOf(true), results)
        assertEquals(null, WalletOwnershipActivity.onCompleted)
    }

    @Test
    fun anAnswerWithoutMethodsOrProofsReadsAsNoMethod() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"chain": "ETH", "wallet_address": "$address"}"""))
            // The answer has neither allowed_methods nor proofs; context, called inside
            // runBlocking, reads the missing list as empty.
            val context = runBlocking { WalletOwnershipApi.context(server.url("/").toString(), "widget") }
            assertEquals(emptyList<WalletProofMethod>(), context.allowedMethods)
        }
    }

    @Test
    fun anExpiredWidgetShowsTheExpiredScreen() {
        // A negative expires_in makes the widget already expired when the flow loads it.
        present(widget("SELF_DECLARATION", extra = """, "expires_in": -1"""))
        waitFor("Link expired")
        assertTrue(results.isEmpty())
    }

    @Test
    fun anUnknownWidgetShowsTheFailureScreen() {
        // No widget has this token, so the failure screen appears with Retry and no result is
        // reported.
        present("no-such-widget")
        waitFor("This verification could not be found.")
        compose.onNodeWithText("Retry").assertExists()
        assertTrue(results.isEmpty())
    }
}
