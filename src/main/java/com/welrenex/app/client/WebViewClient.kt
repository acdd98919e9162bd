/*
 * Decides how the WebView handles navigation and certificate failures. file, http and https links
 * load in place. mailto and tel links open the compose or dialer screen. Links with any other
 * scheme go to the system as view intents, and the WebView itself loads nothing for them.
 * Certificate errors cancel the load.
 */
package com.welrenex.app.client

import android.content.Intent
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

class WebViewClient : android.webkit.WebViewClient() {

    public override fun onReceivedSslError(
        view: WebView?, handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Cancelling stops the load. No certificate error is ever allowed to proceed.
        handler?.cancel()
    }

    public override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A request without a URL is left to the WebView.
        val uri = request?.url ?: return false
        when (uri.scheme) {
            "file", "http", "https" -> return false
            "mailto" -> {
                // Opens a compose screen; true keeps the WebView from loading the link itself.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = uri
                try {
                    view?.context?.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }

            "tel" -> {
                // ACTION_DIAL fills in the number without placing the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = uri
                try {
                    view?.context?.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
        }
        // Example: a "geo:" link reaches this point and opens as a view intent. If no app can
        // handle it, the exception is printed and the link is still consumed.
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            view?.context?.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    public override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Passes every request to the default handling, so loads are not intercepted.
        return super.shouldInterceptRequest(view, request)
    }

}
