/*
 * Hosts the web app in a WebView, which onCreate configures, wires to ShieldWebViewClient,
 * ShieldWebChromeClient and a NativeJsBridge exposed to pages as "NativeApp", before handing
 * startup to StartupCoroutine in the activity's lifecycle scope. startSecurityCheck runs a
 * SecurityCheckPoller on a daemon thread, and a failing result leads to showSecurityFailure, which
 * replaces the page with the failure reasons and interrupts that thread. File picking is shared
 * with the chrome client: it owns the pending filePathCallback, and onActivityResult or
 * onRequestPermissionsResult completes it with URIs or null and then clears it. Since webView is
 * lateinit, every method that touches it may run only after onCreate has assigned it.
 */
package com.calveria.webshell

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.security.SecurityCheckPoller
import app.security.SecurityCheckResult
import app.security.SecurityChecker
import app.web.NativeJsBridge
import app.web.ShieldWebChromeClient
import app.web.ShieldWebViewClient
import startup.DispatchLambda
import startup.StartupCoroutine

/**
 * Main activity for hosting the web application.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Read by onBackPressed, onDestroy, showSecurityFailure and showErrorPage, so any of them
     * called before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    /**
     * Null until onCreate, in which case the ?.let blocks in both result handlers do nothing.
     */
    private var webChromeClient: ShieldWebChromeClient? = null
    /**
     * Kept so showSecurityFailure and onDestroy can interrupt the poller; null until
     * startSecurityCheck runs and again after onDestroy.
     */
    private var securityThread: Thread? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // findViewById can only find the WebView once this call has inflated the layout.
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)

        // Configure WebView settings
        webView.settings.apply {
            // The NativeApp bridge added below is only reachable from pages that run JavaScript;
            // the SuppressLint on onCreate covers this setting.
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true

            // Enable DOM storage and database
            domStorageEnabled = true
            databaseEnabled = true

            // File access settings
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            // Media settings
            mediaPlaybackRequiresUserGesture = false
            // Lets a page loaded from an https origin, such as the app.local base used for error
            // pages, also load http resources.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Cache settings
            cacheMode = WebSettings.LOAD_DEFAULT

            // Disable multiple windows
            setSupportMultipleWindows(false)

            // Zoom settings
            setSupportZoom(false)
        }

        // Set WebView client
        webView.webViewClient = ShieldWebViewClient(this)

        // Set WebChromeClient with file chooser support
        // Kept in a field so onActivityResult and onRequestPermissionsResult can reach the
        // client's pending file callback.
        webChromeClient = ShieldWebChromeClient(this)
        // The field is typed nullable, so the assignment stores the same client in both places.
        webView.webChromeClient = webChromeClient

        // Add JavaScript interface for native communication
        webView.addJavascriptInterface(NativeJsBridge(), "NativeApp")

        // Run the security check, then load the web app; destroying the activity cancels both
        lifecycleScope.launch {
            // lifecycleScope runs this on the main thread and cancels it when the activity is
            // destroyed.
            StartupCoroutine(this@MainActivity).run()
        }
    }

    // Keeps checking the environment on a daemon thread
    fun startSecurityCheck() {
        val checker = SecurityChecker(this)
        // The poller runs as this thread's Runnable; only results with passed false are forwarded,
        // and passing results are ignored.
        securityThread = Thread(
            SecurityCheckPoller(checker) { result ->
                if (!result.passed) {
                    // Security check failed - show error page and block WebView, on the UI thread
                    DispatchLambda(0, this)(result)
                }
            }
        ).apply {
            // Must be set before start(), which would otherwise throw IllegalThreadStateException;
            // as a daemon the thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Each failure reason becomes one <li> joined with no separator, so an empty list renders an
     * empty <ul>; as a WebView call it has to run on the UI thread.
     */
    fun showSecurityFailure(result: SecurityCheckResult) {
        val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>Security Error</title>
                <style>
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        height: 100vh;
                        margin: 0;
                        background: #f5f5f5;
                        color: #333;
                    }
                    .container {
                        text-align: center;
                        padding: 20px;
                        max-width: 500px;
                    }
                    h1 {
                        color: #d32f2f;
                        font-size: 2em;
                        margin-bottom: 0.5em;
                    }
                    .icon {
                        font-size: 4em;
                        margin-bottom: 0.2em;
                    }
                    .message {
                        font-size: 1.1em;
                        margin-bottom: 1em;
                    }
                    .details {
                        background: white;
                        border-radius: 8px;
                        padding: 15px;
                        margin-top: 20px;
                        text-align: left;
                        box-shadow: 0 2px 4px rgba(0,0,0,0.1);
                    }
                    .details h3 {
                        margin-top: 0;
                        color: #666;
                        font-size: 0.9em;
                    }
                    .details ul {
                        margin: 10px 0;
                        padding-left: 20px;
                    }
                    .details li {
                        margin: 5px 0;
                        color: #d32f2f;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="icon">🛡️</div>
                    <h1>Security Check Failed</h1>
                    <p class="message">This application cannot run in an insecure environment.</p>
                    <div class="details">
                        <h3>DETECTED ISSUES:</h3>
                        <ul>
                            ${result.failureReasons.joinToString("") { "<li>$it</li>" }}
                        </ul>
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()

        webView.loadDataWithBaseURL("https://app.local/", errorHtml, "text/html", "UTF-8", null)
        // Asks the poller thread to stop; it ends only if SecurityCheckPoller reacts to
        // interruption.
        securityThread?.interrupt()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webChromeClient?.let { client ->
            if (requestCode == ShieldWebChromeClient.REQUEST_FILE_CHOOSER) {
                // The callback is taken and the field cleared before answering, so each chooser
                // request is answered once and a later permission result cannot answer it again.
                val callback = client.filePathCallback
                if (callback != null) {
                    client.filePathCallback = null
                    if (resultCode != RESULT_OK) {
                        // Anything other than RESULT_OK, including a cancelled chooser, is
                        // reported to the page as no selection.
                        callback.onReceiveValue(null)
                    } else {
                        try {
                            val uris = mutableListOf<Uri>()
                            // A single pick arrives in intent.data and a multiple pick in
                            // clipData; picking three images gives itemCount 3, so i runs 0, 1, 2.
                            data?.let { intent ->
                                intent.data?.let { uri ->
                                    if (client.canOpenUri(uri)) {
                                        uris.add(uri)
                                    } else {
                                        android.util.Log.e("ShieldWebChromeClient", "Gallery URI is not accessible: $uri")
                                    }
                                }
                                intent.clipData?.let { clipData ->
                                    for (i in 0 until clipData.itemCount) {
                                        val uri = clipData.getItemAt(i).uri
                                        if (client.canOpenUri(uri)) {
                                            uris.add(uri)
                                        } else {
                                            android.util.Log.e("ShieldWebChromeClient", "Gallery URI $i is not accessible: $uri")
                                        }
                                    }
                                }
                            }
                            // An empty selection is sent as null rather than an empty array.
                            if (uris.isEmpty()) {
                                android.util.Log.w("ShieldWebChromeClient", "No files selected or all URIs are inaccessible")
                                callback.onReceiveValue(null)
                            } else {
                                callback.onReceiveValue(uris.toTypedArray())
                            }
                        } catch (e: SecurityException) {
                            // SecurityException is caught before the general Exception handler,
                            // and both answer null so the callback is never left pending.
                            android.util.Log.e("ShieldWebChromeClient", "SecurityException processing file chooser result (Huawei issue)", e)
                            callback.onReceiveValue(null)
                        } catch (e: Exception) {
                            android.util.Log.e("ShieldWebChromeClient", "Failed to process file chooser result", e)
                            callback.onReceiveValue(null)
                        }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back walks the WebView's history first and only leaves the activity when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 退出时清理线程与 WebView。
     */
    override fun onDestroy() {
        securityThread?.interrupt()
        securityThread = null
        // Runs after the thread is interrupted and before super.onDestroy; the WebView must not be
        // used after this.
        webView.destroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        webChromeClient?.let { client ->
            if (requestCode == ShieldWebChromeClient.REQUEST_PERMISSION) {
                // An empty grantResults, as when the request is interrupted, counts as denied.
                val allGranted = grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }
                if (allGranted) {
                    // Reopens the chooser now that permission is granted.
                    client.openFileChooser(null)
                } else {
                    // After a denial, a false rationale for a permission means the user chose not
                    // to be asked again; if even one of two permissions still shows a rationale,
                    // the toast is shown instead of the dialog.
                    val allNeverAsk = permissions.indices.all { i ->
                        !ActivityCompat.shouldShowRequestPermissionRationale(client.activity, permissions[i])
                    }
                    // all() is true on an empty array, so this check keeps an empty permission
                    // list from opening the dialog.
                    if (allNeverAsk && permissions.isNotEmpty()) {
                        AlertDialog.Builder(client.activity)
                            .setTitle("需要存储权限")
                            .setMessage("您已拒绝存储权限，无法选择图片。请前往设置页面手动开启权限。")
                            .setPositiveButton("去设置") { _, _ ->
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    // The package URI makes the settings screen open this app's
                                    // own details page.
                                    data = Uri.fromParts("package", client.activity.packageName, null)
                                }
                                client.activity.startActivity(intent)
                            }
                            .setNegativeButton("取消") { _, _ -> }
                            .setCancelable(false)
                            .show()
                    } else {
                        Toast.makeText(client.activity, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
                    }
                    // On denial the page's pending request is answered with null and cleared, so
                    // the chooser can be requested again.
                    client.filePathCallback?.onReceiveValue(null)
                    client.filePathCallback = null
                }
            }
        }
    }

    companion object {
        /**
         * Shows an error page with the given message in the WebView.
         */
        fun showErrorPage(activity: MainActivity, errorMessage: String) {
            // The message passes through TextUtils.htmlEncode, so "a<b & c" shows as text, encoded
            // as "a&lt;b &amp; c".
            val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>Error</title>
                <style>
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        height: 100vh;
                        margin: 0;
                        background: #f5f5f5;
                        color: #333;
                    }
                    .container {
                        text-align: center;
                        padding: 20px;
                    }
                    h1 {
                        color: #d32f2f;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <h1>⚠️ Error</h1>
                    <p>Failed to load resources</p>
                    <p style="font-size: 0.9em; color: #666;">${TextUtils.htmlEncode(errorMessage)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()

            activity.webView.loadDataWithBaseURL("https://app.local/", errorHtml, "text/html", "UTF-8", null)
        }
    }
}
