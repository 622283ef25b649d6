/*
 * Gathers one reason for each failed check into a SecurityCheckResult: an su binary at any listed
 * path, a build tagged test-keys and, only when checkDebugger is true, a connected debugger. An
 * empty list means the device passed.
 */
package app.security

import android.content.Context
import android.os.Build
import android.os.Debug
import java.io.File

/**
 * Checks this device for root and an attached debugger.
 */
class SecurityChecker(context: Context) {

    fun performChecks(checkDebugger: Boolean): SecurityCheckResult {
        val reasons = mutableListOf<String>()
        // Each su path that exists adds its own reason, so two binaries give two entries.
        SU_PATHS.filter { File(it).exists() }.forEach { reasons.add("Root detected: su binary at $it") }
        // Build.TAGS may be null, and the safe call treats null as no test-keys.
        if (Build.TAGS?.contains("test-keys") == true) {
            reasons.add("Root detected: system built with test-keys")
        }
        if (checkDebugger && Debug.isDebuggerConnected()) {
            reasons.add("Debugger attached")
        }
        return SecurityCheckResult(reasons)
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su"
        )
    }
}
