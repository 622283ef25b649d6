package startup

import app.security.SecurityCheckResult
import com.calveria.webshell.MainActivity

/**
 * Runnable posted to the UI thread; kind 4 shows the security failure page of the activity in
 * payload for the result in arg.
 */
class DispatchRunnable(private val kind: Int, private val payload: Any, private val arg: Any) : Runnable {
    override fun run() {
        if (kind == 4) {
            (payload as MainActivity).showSecurityFailure(arg as SecurityCheckResult)
        }
    }
}
