/*
 * Makes one call to SecurityChecker for the activity and returns its result unchanged.
 */
package startup

import app.security.SecurityCheckResult
import app.security.SecurityChecker
import com.calveria.webshell.MainActivity

/**
 * Runs the device security checks.
 */
class SecurityCheckCoroutine(
    private val activity: MainActivity
) {

    suspend fun run(): SecurityCheckResult {
        // Does not switch dispatchers itself; StartupCoroutine calls it on Dispatchers.IO.
        return SecurityChecker(activity).performChecks(true)
    }
}
