package app.web

import android.app.Activity
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.resource.MemoryResourceManager
import java.io.ByteArrayInputStream

/**
 * Serves https://app.local/<path> from the decrypted resources in memory.
 */
class ShieldWebViewClient(activity: Activity) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.scheme != "https" || url.host != HOST) return null
        val path = url.path.orEmpty().removePrefix("/")
        // What the cache lacks is left to the WebView.
        val data = MemoryResourceManager.sharedCache[path] ?: return null
        // A path with no dot gives an empty extension and falls back to application/octet-stream.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(path.substringAfterLast('.', ""))
            ?: "application/octet-stream"
        // Text types and anything ending in javascript get UTF-8: js/app.js gives text/javascript
        // with UTF-8, and img/logo.png gives image/png with no encoding.
        val encoding = if (mimeType.startsWith("text/") || mimeType.endsWith("javascript")) "UTF-8" else null
        return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(data))
    }

    companion object {
        private const val HOST = "app.local"
    }
}
