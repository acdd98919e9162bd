/*
 * Connects WebView file inputs to an activity result launcher and logs page console output.
 * onShowFileChooser stores the page's callback and launches the picker. When the user returns,
 * mFileChooser passes the chosen URIs to that stored callback. A launch happens only after
 * setFileLauncher has supplied a launcher.
 */
package com.welrenex.app.client

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher

class WebChromeClient() : android.webkit.WebChromeClient() {

    var mFileLauncher: ActivityResultLauncher<String>? = null
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * If the user cancels, the list is empty and the page gets an empty array. If two files are
     * picked, it gets an array of two URIs.
     */
    public var mFileChooser: ActivityResultCallback<List<Uri>>  = ActivityResultCallback { result ->
        mFilePathCallback?.onReceiveValue(result.toTypedArray())
    }

    public override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d("TJJ_CONSOLE", consoleMessage?.message().toString())
        // Returning true marks the message as handled.
        return true
    }

    public override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
    ): Boolean {
        // Stored so the result callback can answer this request. A later request replaces it.
        mFilePathCallback = filePathCallback
        // The picker takes one MIME type: the page's only accepted one, else any file.
        val mimeType = params?.acceptTypes?.filter { it.isNotBlank() }?.singleOrNull() ?: "*/*"
        mFileLauncher?.launch(mimeType)
        return true
    }

    fun setFileLauncher(launcher: ActivityResultLauncher<String>) {
        mFileLauncher = launcher
    }

}
