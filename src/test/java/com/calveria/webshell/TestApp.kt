package com.calveria.webshell

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity from the manifest's launcher intent, as the launcher does. */
fun launchApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    check(intent.component!!.className == MainActivity::class.java.name)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Runs the main looper until condition holds, while the app's background threads work. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits until the WebView got its first page: the app's URL or a generated page. */
fun MainActivity.firstPage() = shadowOf(webView).also { web ->
    idleUntil { web.lastLoadedUrl != null || web.lastLoadDataWithBaseURL != null }
}

/** What the app's WebViewClient answers for a GET of url. */
fun MainActivity.serve(url: String): WebResourceResponse? {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
}
