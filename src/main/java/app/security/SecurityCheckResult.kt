package app.security

/**
 * Outcome of one security check: passed only when failureReasons is empty.
 */
class SecurityCheckResult(val failureReasons: List<String>) {
    val passed: Boolean get() = failureReasons.isEmpty()
}
