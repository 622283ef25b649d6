package startup

import android.util.Log
import com.calveria.webshell.MainActivity
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main application initialization coroutine.
 * Handles security checks and WebView loading with proper error handling.
 */
class StartupCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        try {
            // Checks run on IO, and their result alone decides whether any content is loaded.
            val securityResult = withContext(Dispatchers.IO) {
                SecurityCheckCoroutine(activity).run()
            }

            if (securityResult.passed) {
                activity.startSecurityCheck()

                // Load WebView content, in a child of this coroutine so closing the activity cancels it
                CoroutineScope(coroutineContext).launch {
                    LoadWebViewCoroutine(activity).load()
                }
            } else {
                Log.e("MainActivity", "✗ Security checks failed")
                activity.showSecurityFailure(securityResult)
            }
        } catch (e: Exception) {
            // Cancellation, when the activity is destroyed, must not reach its WebView
            if (e is CancellationException) throw e
            Log.e("MainActivity", "Error performing security checks", e)
            MainActivity.showErrorPage(activity, "Security check failed: ${e.message}")
        }
    }
}
