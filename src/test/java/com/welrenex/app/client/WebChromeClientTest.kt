/*
 * Robolectric tests of the WebChromeClient that MainActivity installs, reached through the WebView
 * shadow. They call onShowFileChooser with a hand-built FileChooserParams and read the picker
 * intent the activity starts for a result. receiveResult then feeds a result back, so the page
 * callback gets either the picked URIs or an empty array. A last test checks that page console
 * messages reach the Android log.
 */
package com.welrenex.app.client

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import com.welrenex.app.startApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebChromeClientTest {

    // The page's file input, several files at once, as WebView passes its accept list.
    private fun params(vararg accepted: String) = object : FileChooserParams() {
        // Multiple mode is the case that should produce EXTRA_ALLOW_MULTIPLE on the picker intent.
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*accepted)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        // This intent has no type and no multiple flag, so the assertions below pass only if the
        // client adds them itself.
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun uploadsThePickedFilesAndNoneOnCancel() {
        val activity = startApp().get()
        val web = activity.mWebView!!
        val chrome = shadowOf(web).webChromeClient!!
        // Every value the page callback receives is kept, so a call after cancel can be told apart
        // from no call at all.
        val received = mutableListOf<Array<Uri>>()
        val pageCallback = ValueCallback<Array<Uri>> { received += it }
        val picked = arrayOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))

        // Returning true tells WebView that the client now owns the callback and will invoke it.
        assertTrue(chrome.onShowFileChooser(web, pageCallback, params("image/*")))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("image/*", picker.type)
        val result = Intent().apply {
            // The two picks come back as ClipData items, the way multi-select pickers return them,
            // rather than in the intent's data.
            clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result)
        // single() also proves that the callback ran exactly once for the first pick.
        assertArrayEquals(picked, received.single())

        // A second chooser reuses the same callback, and cancelling must still answer it, adding a
        // second, empty entry to received.
        chrome.onShowFileChooser(web, pageCallback, params("image/*"))
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        assertEquals(0, received[1].size)
    }

    @Test
    fun letsAnyFileBePickedForSeveralTypesOrNone() {
        val activity = startApp().get()
        val chrome = shadowOf(activity.mWebView).webChromeClient!!
        for (accepted in listOf(arrayOf("image/*", "application/pdf"), arrayOf(""))) {
            // An empty callback is enough here, because only the started intent is checked.
            chrome.onShowFileChooser(activity.mWebView, {}, params(*accepted))
            assertEquals("*/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
        }
    }

    @Test
    fun logsThePageConsole() {
        val chrome = shadowOf(startApp().get().mWebView).webChromeClient!!
        chrome.onConsoleMessage(ConsoleMessage("ready", "app.js", 1, ConsoleMessage.MessageLevel.LOG))
        // Only the message text under this tag is compared; the source file and line number are
        // not checked.
        assertEquals(listOf("ready"), ShadowLog.getLogsForTag("TJJ_CONSOLE").map { it.msg })
    }
}
