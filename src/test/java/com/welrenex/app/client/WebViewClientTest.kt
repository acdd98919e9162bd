/*
 * Robolectric tests of the WebViewClient on MainActivity's WebView: how it handles links by URL
 * scheme and how it responds to TLS certificate errors. The follow helper passes a main-frame,
 * user-gestured GET request to shouldOverrideUrlLoading and returns the result. The tests then
 * read the intents the activity started from its shadow.
 */
package com.welrenex.app.client

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import com.welrenex.app.MainActivity
import com.welrenex.app.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        // A main-frame request with a gesture is what a user tapping a link in the page produces.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Follows a link in the app's WebView; the result is true when the WebView does not load it. */
    private fun MainActivity.follow(url: String) =
        shadowOf(mWebView).webViewClient.shouldOverrideUrlLoading(mWebView, request(url))

    @Test
    fun followsLinksByScheme() {
        val activity = startApp().get()
        // nextStartedActivity removes the latest started intent from the queue, so each check uses
        // up one launch and a later null means nothing new was started.
        fun assertStarted(action: String?, url: String) = shadowOf(activity).nextStartedActivity.let {
            assertEquals(action, it?.action)
            assertEquals(Uri.parse(url), it?.data)
        }

        // A link on the app's own host stays in the WebView: the result is false and no intent is
        // started.
        assertFalse(activity.follow("https://www.app-host.example:666/page"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // mailto goes out as SENDTO, tel as DIAL so the user must still place the call, and geo as
        // VIEW.
        assertTrue(activity.follow("mailto:team@app-host.example"))
        assertStarted(Intent.ACTION_SENDTO, "mailto:team@app-host.example")
        assertTrue(activity.follow("tel:+15550100"))
        assertStarted(Intent.ACTION_DIAL, "tel:+15550100")
        assertTrue(activity.follow("geo:0,0?q=cafe"))
        assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=cafe")

        // With checkActivities(true), startActivity throws when no installed activity resolves the
        // intent, and none resolve here, so every launch below fails.
        shadowOf(activity.application).checkActivities(true)
        // Each link is still reported as handled, so the WebView does not load the scheme itself,
        // and the failed launch starts nothing.
        assertTrue(activity.follow("nosuchapp:open"))
        assertTrue(activity.follow("mailto:team@app-host.example"))
        assertTrue(activity.follow("tel:+15550100"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cancelsLoadsWithBadCertificates() {
        val web = startApp().get().mWebView!!
        // Shadow.newInstanceOf builds a handler without calling its hidden constructor, and the
        // handler's shadow records calls to proceed and cancel.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        val certificate = SslCertificate("www.app-host.example", "an untrusted issuer", "", "")
        // Even for the app's own host, an untrusted-issuer error must cancel the load and never
        // proceed.
        val error = SslError(SslError.SSL_UNTRUSTED, certificate, "https://www.app-host.example:666")
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, error)
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertFalse(shadowOf(handler).wasProceedCalled())
    }
}
