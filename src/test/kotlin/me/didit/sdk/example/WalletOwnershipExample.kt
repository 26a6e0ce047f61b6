/*
 * Runs the wallet-ownership flow the way a host app would and prints each screen through
 * ScreenRecorder. It configures and presents a WalletOwnershipEntry, then launches the activity
 * that present asked the application to start. The loop drives time by hand: it advances the
 * compose clock 100 ms per pass and idles the main looper. It ends when the completion callback
 * fires, or after 15 s of wall time with no new screen or tap.
 */
package me.didit.sdk.example

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.testing.flowComposeRule
import me.didit.sdk.walletownership.WalletOwnershipActivity
import me.didit.sdk.walletownership.WalletOwnershipEntry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Example host (not part of the test run): starts the wallet-ownership flow as an app would, for
 * the widget given by -Dexample.token on the server -Dexample.url, and records each screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalletOwnershipExample {
    @get:Rule
    val compose = flowComposeRule()

    @Test
    fun run() {
        // With auto-advance off, compose time stands still between passes, so only advanceTimeBy
        // below moves animations and delays.
        compose.mainClock.autoAdvance = false
        val app = ApplicationProvider.getApplicationContext<Application>()
        var completed: Boolean? = null
        val entry = WalletOwnershipEntry()
        entry.configure(app, "example-project")
        entry.present(app, System.getProperty("example.token"), System.getProperty("example.url")) { completed = it }
        // present only records a start request on the shadow application; nextStartedActivity
        // takes that intent so it can run under a scenario.
        val scenario = ActivityScenario.launch<WalletOwnershipActivity>(shadowOf(app).nextStartedActivity)
        val recorder = ScreenRecorder(compose, "wallet")
        var quietSince = System.currentTimeMillis()
        while (completed == null && System.currentTimeMillis() - quietSince < 15_000) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            var activity: Activity? = null
            scenario.onActivity { activity = it }
            if (recorder.step(activity)) quietSince = System.currentTimeMillis()
            Thread.sleep(50)
        }
        println("Completed: ${completed ?: "none yet (the flow waits for input)"}")
    }
}
