package me.didit.sdk.example

import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.flowComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Example host (not part of the test run): starts a verification as an app would, against the
 * server and session given by -Dexample.url and -Dexample.token, and records each screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerificationExample {
    @get:Rule
    val compose = flowComposeRule()

    @Test
    fun run() {
        val flow = FlowRunner(compose, System.getProperty("example.token"), System.getProperty("example.url"))
        val recorder = ScreenRecorder(compose, "verification")
        var quietSince = System.currentTimeMillis()
        while (flow.result == null && System.currentTimeMillis() - quietSince < 15_000) {
            flow.waitFor(timeoutMs = 60_000) { true }
            var activity: android.app.Activity? = null
            if (flow.result == null) flow.scenario.onActivity { activity = it }
            if (recorder.step(activity)) quietSince = System.currentTimeMillis()
            Thread.sleep(50)
        }
        println("Result: ${flow.result ?: "none yet (the flow waits for input)"}")
    }
}
