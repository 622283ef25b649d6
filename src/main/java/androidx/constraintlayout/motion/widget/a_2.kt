package androidx.constraintlayout.motion.widget

import app.security.SecurityCheckResult
import com.calveria.webshell.MainActivity

/**
 * Runnable posted to the UI thread; kind 4 shows the security failure page of activity a for
 * result b.
 */
class a_2(private val kind: Int, private val a: Any, private val b: Any) : Runnable {
    override fun run() {
        if (kind == 4) {
            (a as MainActivity).showSecurityFailure(b as SecurityCheckResult)
        }
    }
}
