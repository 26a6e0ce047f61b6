package me.didit.sdk.features.face.ui

import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.FaceApiClient
import me.didit.sdk.features.face.webview.ActiveLivenessWebViewHolder
import me.didit.sdk.features.face.webview.SdkBridgeInterface
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** The name the page's script reaches the bridge under: `SdkBridge.postMessage(JSON.stringify({event}))`. */
internal const val LIVENESS_BRIDGE_NAME = "SdkBridge"

/** The page ran its checks and reported them to the server: the step is over. */
private const val EVENT_COMPLETED = "liveness_completed"

/** The user left the check from the page. */
private const val EVENT_CANCELLED = "liveness_cancelled"

/**
 * The active-liveness check: the session's liveness page (under the API base URL) in a WebView,
 * held in an [ActiveLivenessWebViewHolder] so it loads once. The page's events arrive through
 * [SdkBridgeInterface]: completion moves on to the step the server is then at, cancelling closes.
 */
@Composable
internal fun ActiveLivenessScreen(
    currentStep: Int,
    totalSteps: Int,
    onClose: () -> Unit,
    onAdvance: (NextStepResponse) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val token = remember { DiditSdk.getSessionToken().orEmpty() }
    val url = remember { FaceApiClient.livenessPageUrl(token) }
    val holder = remember { ActiveLivenessWebViewHolder() }
    var finishing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // The bridge is called on the WebView's own thread; events are handled on the screen's.
    val onEvent: (String) -> Unit = { event ->
        scope.launch {
            when (event) {
                EVENT_COMPLETED -> if (!finishing) {
                    finishing = true
                    failed = false
                    try {
                        onAdvance(FaceApiClient.stepAfterLiveness(token))
                    } catch (e: ApiException) {
                        failed = true
                        finishing = false
                    }
                }
                EVENT_CANCELLED -> onClose()
                else -> if (SdkLogger.isEnabled) Log.d("DiditSDK", "[ActiveLiveness] Event ignored: $event")
            }
        }
    }
    DisposableEffect(holder) {
        onDispose {
            holder.webView?.destroy()
            holder.webView = null
            holder.loadedUrl = null
        }
    }

    ScreenContainer {
        FeatureStepsHeader(currentStep, totalSteps, onClose = onClose)
        if (failed) {
            Text(
                text = stringResource(R.string.face_liveness_failed),
                style = DiditTypography.caption,
                color = ThemeManager.semanticError,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        AndroidView(
            factory = { context ->
                holder.webView ?: WebView(context).also { webView ->
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.addJavascriptInterface(SdkBridgeInterface(onEvent), LIVENESS_BRIDGE_NAME)
                    holder.webView = webView
                }
            },
            update = { webView ->
                if (holder.loadedUrl != url) {
                    webView.loadUrl(url)
                    holder.loadedUrl = url
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}
