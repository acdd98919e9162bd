/*
 * Robolectric tests that start MainActivity through startApp and check its WebView setup, its
 * launcher entry and title, and its back-key handling. Each test builds a fresh activity, reads
 * its mWebView and inspects it through Robolectric shadows. The shadows record the installed
 * clients, the last loaded URL, the history and the goBack calls instead of running a real
 * browser.
 */
package com.welrenex.app

import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does, and lets its first frame compose. */
fun startApp(): ActivityController<MainActivity> {
    // setup() takes the activity through create, start, post-create, resume and visible, so its
    // views exist before the test reads them.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Idling the main looper runs anything queued there during setup, so it has finished before
    // the test reads the activity's fields.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensTheWebHostInOneConfiguredWebView() {
        val activity = startApp().get()
        val web = activity.mWebView
        assertNotNull(web)
        // These are identity checks: the WebView must hold the very client instances the activity
        // exposes.
        assertSame(activity.mWebViewClient, shadowOf(web).webViewClient)
        assertSame(activity.mWebChromeClient, shadowOf(web).webChromeClient)
        with(web!!.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            // File URLs must not reach other origins while JavaScript and DOM storage are on.
            assertFalse(allowUniversalAccessFromFileURLs)
            assertFalse(allowFileAccessFromFileURLs)
        }
        assertEquals("https://www.app-host.example:666", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun isTheLauncherActivityThemedWithoutActionBar() {
        val activity = startApp().get()
        val launch = activity.packageManager.getLaunchIntentForPackage("com.welrenex.app")
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        // A null actionBar shows that the activity's theme supplies no action bar.
        assertNull(activity.actionBar)
        assertEquals(activity.getString(R.string.app_name), activity.title)
    }

    private fun pressBack(activity: MainActivity) {
        // A real back press is a down event followed by an up event, so both are sent.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backStepsThroughHistoryThenLeaves() {
        val activity = startApp().get()
        val web = activity.mWebView!!
        // Two history entries let the WebView go back exactly once.
        shadowOf(web).pushEntryToHistory("https://www.app-host.example:666")
        shadowOf(web).pushEntryToHistory("https://www.app-host.example:666/next")
        pressBack(activity)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one goBack only one entry is left, so the second press finishes the activity
        // instead of navigating.
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }
}
