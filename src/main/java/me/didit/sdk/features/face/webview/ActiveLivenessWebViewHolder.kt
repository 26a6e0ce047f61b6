package me.didit.sdk.features.face.webview

import android.webkit.WebView

/**
 * Holder for the active-liveness [WebView], kept outside the composition together with the
 * URL it was loaded for.
 */
internal class ActiveLivenessWebViewHolder {
    /**
     * Null until a WebView is held; read together with loadedUrl.
     */
    var webView: WebView? = null

    /** The URL the held WebView was loaded for. */
    var loadedUrl: String? = null
}
