package me.didit.sdk.testing

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Applies state written outside a composition on the main thread, as Compose's own manager does in
 * an app. Under Robolectric that manager stops once a test ends with its post to the main looper
 * pending; a write that lands after that, such as a closed screen's late network answer, then stays
 * pending, and the compose rule's first wait for idle in every later test never ends. It goes
 * around the compose rule, so it applies what is left over before that wait.
 */
class AppliedWrites : ExternalResource() {
    private var observer: ObserverHandle? = null

    override fun before() {
        Snapshot.sendApplyNotifications()
        val main = Handler(Looper.getMainLooper())
        observer = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    override fun after() {
        observer?.dispose()
    }
}

/**
 * The compose rule of the tests that start screens, inside [AppliedWrites]. Its effects run on a
 * [StandardTestDispatcher], so a screen's coroutine that comes back from another thread goes on on
 * the main thread when the clock moves, as it does in an app, and not on that thread.
 */
@OptIn(ExperimentalTestApi::class)
fun flowComposeRule(): ComposeTestRule = WithAppliedWrites(createEmptyComposeRule(StandardTestDispatcher()))

private class WithAppliedWrites(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement =
        AppliedWrites().apply(rule.apply(base, description), description)
}
