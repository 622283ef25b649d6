package app.security

/**
 * Runs the checks again every INTERVAL_MS and hands each result to onResult, until its thread is
 * interrupted.
 */
class SecurityCheckPoller(
    private val checker: SecurityChecker,
    private val onResult: (SecurityCheckResult) -> Unit
) : Runnable {

    override fun run() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                Thread.sleep(INTERVAL_MS)
                onResult(checker.performChecks(true))
            }
        } catch (e: InterruptedException) {
            // Interrupted while sleeping: the poller ends.
        }
    }

    companion object {
        private const val INTERVAL_MS = 2000L
    }
}
