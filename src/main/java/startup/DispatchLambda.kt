/*
 * A single Function1 whose kind, fixed at construction, decides how invoke uses its argument and
 * the stored payload. A payload or argument of the wrong type for that kind throws
 * ClassCastException.
 */
package startup

import android.util.Log
import app.security.SecurityCheckResult
import com.calveria.webshell.MainActivity
import kotlin.coroutines.Continuation

// Callback shared by several call sites; kind selects the action run on invoke
class DispatchLambda(private val kind: Int, private val payload: Any) :
        Function1<Any?, Any?> {
    /**
     * Returns Unit for kinds 0, 1 and the default, and a Throwable or null for kind 2.
     */
    override fun invoke(arg: Any?): Any? =
            when (kind) {
                0 -> {
                    val result = arg as SecurityCheckResult
                    Log.w("MainActivity", "Security issue detected during monitoring!")
                    val activity = payload as MainActivity
                    // Posts the follow-up with code 4 to the UI thread, since invoke may run on
                    // any thread.
                    activity.runOnUiThread(DispatchRunnable(4, activity, result))
                }
                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    (payload as Continuation<Unit>).resumeWith(kotlin.Result.success(Unit))
                }
                2 -> {
                    // Keep the transformed throwable only if it carries the original message
                    val throwable = arg as Throwable
                    @Suppress("UNCHECKED_CAST")
                    val transform = payload as (Throwable) -> Throwable
                    // If the transform itself throws, runCatching turns that into null. For
                    // example, original message "x" and transformed message "x" keep the result,
                    // while "y" gives null.
                    runCatching {
                                transform(throwable).takeIf {
                                    throwable.message == it.message ||
                                            it.message == throwable.toString()
                                }
                            }
                            .getOrNull()
                }
                else -> {
                    (payload as Runnable).run()
                    Unit
                }
            }
}
