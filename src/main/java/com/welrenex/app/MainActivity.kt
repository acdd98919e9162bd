/*
 * Hosts one WebView in a Compose screen and connects it to the custom chrome and view clients.
 * onCreate calls registerCallbacks first. That call registers the multi-file picker, hands its
 * launcher to the chrome client and installs back handling. Only then is the content set. The
 * Compose factory creates the WebView, stores it in mWebView for handleBack, configures its
 * settings and loads the start page. onDestroy undoes the picker and platform back registrations.
 */
package com.welrenex.app

import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.welrenex.app.ui.theme.AppTheme
import android.content.Context

class MainActivity : ComponentActivity() {

    /**
     * Stays null until the Compose factory runs; the safe calls in handleBack cover a back press
     * before then.
     */
    var mWebView : WebView? = null

    /**
     * Kept as a field so onDestroy can unregister it.
     */
    var mFileForResult: ActivityResultLauncher<String>? = null
    /**
     * Assigned only on Android 13 and later, so a non-null value in onDestroy shows that the
     * platform callback was registered.
     */
    var mBack: OnBackInvokedCallback? = null

    /**
     * This single instance is both the WebView's chrome client and the source of the picker's
     * result callback, so chosen files return to the page that asked for them.
     */
    val mWebChromeClient = com.welrenex.app.client.WebChromeClient()
    val mWebViewClient = com.welrenex.app.client.WebViewClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // registerForActivityResult must run before the activity reaches STARTED, so it is called
        // here ahead of setContent.
        registerCallbacks()
        enableEdgeToEdge()
        setContent {
            AppTheme {
                // imePadding shrinks the content while the keyboard is open, which keeps focused
                // page inputs visible.
                Scaffold(modifier = Modifier.fillMaxSize().imePadding()) { innerPadding ->
                    val webViewFactory = remember(this@MainActivity) {
                        { context: Context ->
                            WebView(context).also { web ->
                                mWebView = web
                                // Both clients are set before loadUrl, so the first navigation
                                // already passes through their overrides.
                                web.webViewClient = mWebViewClient
                                web.webChromeClient = mWebChromeClient
                                web.settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    setGeolocationEnabled(true)
                                    databaseEnabled = true
                                    allowFileAccess = true
                                    allowContentAccess = true
                                    // File and content access stay on, but pages loaded from file
                                    // URLs may not read other files or reach other origins.
                                    allowUniversalAccessFromFileURLs = false
                                    allowFileAccessFromFileURLs = false
                                }
                                web.loadUrl("https://www.app-host.example:666")
                            }
                        }
                    }
                    // Runs on every recomposition and makes the WebView fill the AndroidView's
                    // area.
                    val webViewUpdate = remember {
                        { web: WebView ->
                            web.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        }
                    }
                    AndroidView(
                        modifier = Modifier.padding(innerPadding),
                        factory = webViewFactory,
                        update = webViewUpdate
                    )
                } 
            }
        }
    }

    private fun registerCallbacks() {
        mFileForResult = registerForActivityResult(
            ActivityResultContracts.GetMultipleContents(),
            mWebChromeClient.mFileChooser
        )
        // The chrome client launches this when a page opens a file input. Results come back
        // through mFileChooser.
        mWebChromeClient.setFileLauncher(mFileForResult!!)
        // From Android 13 a platform back callback is also registered. Both back paths end in
        // handleBack.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mBack = OnBackInvokedCallback {
                handleBack()
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                mBack!!
            );
        }
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBack()
                }
            }
        )
    }

    /**
     * Example: after the user goes from page A to page B, back returns to A. On A, with no history
     * left, back closes the activity.
     */
    private fun handleBack() {
        if (mWebView?.canGoBack() == true) {
            mWebView?.goBack()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        mFileForResult?.unregister()
        mBack?.let {
            // Repeats the version check because the unregister call exists only on Android 13 and
            // later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
            }
        }
        super.onDestroy()
    }

}
