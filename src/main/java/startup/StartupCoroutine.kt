package startup

import android.util.Log
import com.calveria.webshell.MainActivity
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

                // Load WebView content
                CoroutineScope(Dispatchers.Main).launch {
                    LoadWebViewCoroutine(activity).load()
                }
            } else {
                Log.e("MainActivity", "✗ Security checks failed")
                activity.showSecurityFailure(securityResult)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error performing security checks", e)
            MainActivity.showErrorPage(activity, "Security check failed: ${e.message}")
        }
    }
}
