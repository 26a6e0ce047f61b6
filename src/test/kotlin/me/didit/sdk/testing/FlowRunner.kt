package me.didit.sdk.testing

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult
import me.didit.sdk.ui.flow.VerificationActivity
import org.robolectric.Shadows.shadowOf

/**
 * Starts a verification as a host app does and runs the activity it asks for. Compose's clock is
 * driven by hand ([compose]), so spinners and other endless animations cannot keep the main
 * looper busy forever.
 */
class FlowRunner(
    private val compose: ComposeTestRule,
    token: String,
    baseUrl: String = StubBackend.url,
) {
    var result: VerificationResult? = null
        private set
    val scenario: ActivityScenario<VerificationActivity>

    init {
        compose.mainClock.autoAdvance = false
        val app = ApplicationProvider.getApplicationContext<Application>()
        DiditSdk.startVerification(app, token, DiditSdk.Configuration(baseUrl)) { result = it }
        scenario = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    /** Runs frames and the main looper until [condition] holds; network calls run on their threads. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = pump(compose, timeoutMs, condition)

    fun awaitResult(): VerificationResult {
        waitFor { result != null }
        return result!!
    }

    companion object {
        /** Runs at least one frame, then more until [condition] holds. */
        fun pump(compose: ComposeTestRule, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            do {
                check(System.currentTimeMillis() < end) { "timed out waiting" }
                compose.mainClock.advanceTimeByFrame()
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            } while (!condition())
        }
    }
}
