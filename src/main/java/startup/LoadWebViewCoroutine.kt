package startup

import android.util.Log
import com.calveria.webshell.MainActivity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decrypts the assets off the main thread, then loads the start page into the WebView.
 */
class LoadWebViewCoroutine(
    private val activity: MainActivity
) {

    suspend fun load() {
        try {
            // Decryption must finish before loadUrl runs; any failure skips the page load and
            // shows the error page.
            withContext(Dispatchers.IO) {
                AssetDecryptLoader(activity).load()
            }

            // Load the start page
            activity.webView.loadUrl("https://app.local/index.html")
        } catch (e: Throwable) {
            // A missing native library throws an Error; cancellation must not reach the WebView
            if (e is CancellationException) throw e
            Log.e("MainActivity", "Failed to load resources", e)
            MainActivity.showErrorPage(activity, e.message ?: "Unknown error")
        }
    }
}
