package me.didit.sdk.ui.flow

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import me.didit.sdk.DiditSdk
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.StatusBarAppearanceState

/** Hosts the verification flow that [DiditSdk.startVerification] starts. */
class VerificationActivity : ComponentActivity() {
    private var controller: VerificationFlowController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = DiditSdk.getSessionToken()
        if (token == null) {
            finish()
            return
        }
        val flow = VerificationFlowController(token) { result ->
            DiditSdk.deliver(result)
            finish()
        }
        controller = flow
        enableEdgeToEdge()
        setContent {
            DiditTheme {
                // Light system-bar icons over a camera screen, dark ones over the light theme.
                val overCamera = StatusBarAppearanceState.forcesLightSystemBarIcons
                LaunchedEffect(overCamera) {
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        isAppearanceLightStatusBars = !overCamera
                        isAppearanceLightNavigationBars = !overCamera
                    }
                }
                VerificationFlow(flow)
            }
        }
        flow.start()
    }

    override fun onDestroy() {
        // Leaving the flow before it ended (back, or the task closed) cancels it.
        if (isFinishing) controller?.close()
        super.onDestroy()
    }
}
