package com.lansavel.future_radio_phone

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.util.regex.Pattern

/**
 * Captures crash diagnostics locally.
 *
 * Two sources, merged by [collect]:
 *  - [install] wraps the default uncaught-exception handler and appends the
 *    crash *signature* (exception class + in-app top frame) to a small local
 *    file before handing off to the original handler.
 *  - On Android 11+ ([collectExitReasons]) the OS retains native (signal)
 *    crashes and ANRs across process death via ApplicationExitInfo.
 *
 * Everything is stored as signatures only (crash class + line, plus
 * coarse ANR importance): no message text, no stack dumps.
 */
object CrashCollector {
    private const val FILE_NAME = "pending_crash_reports.txt"
    private const val PREFS = "tp_crash_collector"
    private const val KEY_LAST_EXIT = "last_exit_ts"
    /**
     * Cap on the ledger. The crash handler stops appending at this count, and collect keeps at
     * most this many lines.
     */
    private const val MAX_LINES = 20

    private fun clean(input: String): String {
        var s = input
        // Strip anything shaped like a URL.
        s = Pattern.compile("\\w+://\\S+").matcher(s).replaceAll("")
        // Keep only a small set of safe characters.
        s = Pattern.compile("[^A-Za-z0-9#@:._ <>()/-]").matcher(s).replaceAll(" ")
        s = Pattern.compile("\\s+").matcher(s).replaceAll(" ").trim()
        if (s.isEmpty()) return "unknown"
        return if (s.length > 80) s.substring(0, 80) else s
    }

    private fun signatureOf(e: Throwable): String {
        // The innermost cause is reported: the last throwable in the cause chain.
        val root = generateSequence(e) { it.cause }.last()
        // Prefer the first frame inside our own package.
        val frame =
            root.stackTrace.firstOrNull { it.className.startsWith("com.lansavel") }
                ?: root.stackTrace.firstOrNull()
        val at =
            frame?.let {
                // A file name of "SourceFile" carries nothing usable, so class and method are used
                // instead, e.g. "@Player.play:42".
                val src =
                    it.fileName?.takeIf { f -> f != "SourceFile" }
                        ?: "${it.className.substringAfterLast('.')}.${it.methodName}"
                "@$src:${it.lineNumber}"
            } ?: ""
        // With no stack frame at all, the signature is just the exception class name.
        return clean("${root.javaClass.simpleName}$at")
    }

    /** Wrap the default handler. */
    fun install(context: Context) {
        val appCtx = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Any failure while writing the ledger is swallowed so the previous handler still
                // runs.
                val file = File(appCtx.filesDir, FILE_NAME)
                val count = if (file.exists()) file.readLines().size else 0
                // Once MAX_LINES entries are waiting, later crashes are dropped until collect
                // drains the file.
                if (count < MAX_LINES) {
                    file.appendText("jvm_crash|${signatureOf(throwable)}\n")
                }
            }
            // Chaining keeps the prior handler's behaviour. With no prior handler, nothing further
            // runs here.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Pending local signatures, consumed on read. Combines the JVM-crash
     * ledger with, on Android 11+, native crashes and ANRs the OS recorded
     * across process death. Best-effort: a failure simply yields what was
     * gathered so far.
     */
    fun collect(context: Context): List<String> {
        val out = mutableListOf<String>()
        try {
            val file = File(context.filesDir, FILE_NAME)
            if (file.exists()) {
                out += file.readLines().filter { it.isNotBlank() }.takeLast(MAX_LINES)
                // Deleting after the read makes collect consume the ledger. A read failure leaves
                // the file for the next call.
                file.delete()
            }
        } catch (e: Exception) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any ledger line from this round counts as a locally captured JVM crash.
            out += collectExitReasons(context, out.isNotEmpty())
        }
        return out
    }

    /**
     * Read the OS's retained exit records newer than the last consumed
     * timestamp. Each surfaced record carries no stack traces and no texts,
     * only exit reasons and statuses.
     *
     * [hasJvmCrash] de-duplicates the case where the same crash shows up
     * twice: a JVM crash is recorded by [install] and by ApplicationExitInfo
     * (REASON_CRASH). When a JVM crash was captured locally this round, the
     * REASON_CRASH records are dropped.
     */
    @android.annotation.TargetApi(Build.VERSION_CODES.R)
    private fun collectExitReasons(
        context: Context,
        hasJvmCrash: Boolean,
    ): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val out = mutableListOf<String>()
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // -1 means no baseline has been stored yet.
            val lastSeen = prefs.getLong(KEY_LAST_EXIT, -1L)
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A pid of 0 and a maxNum of 0 ask for every retained record of this package, with no
            // count limit.
            val records = am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            var maxTs = records.maxOfOrNull { it.timestamp } ?: 0L
            // Without a stored timestamp only the baseline is recorded.
            if (lastSeen >= 0L) {
                // Only records strictly newer than the stored timestamp are reported, so each one
                // surfaces once.
                for (r in records.filter { it.timestamp > lastSeen }) {
                    when (r.reason) {
                        ApplicationExitInfo.REASON_SIGNALED -> {
                            // SIGILL, SIGABRT, SIGBUS, SIGFPE, SIGSEGV
                            val sigNames = listOf(4, 6, 7, 8, 11)
                            // Only these signal numbers are reported. Other signals, such as
                            // kills, are ignored.
                            if (r.status in sigNames) out += "native_crash|signal ${r.status}"
                        }
                        ApplicationExitInfo.REASON_CRASH_NATIVE ->
                            out += "native_crash|signal ${r.status}"
                        // A lower importance value means higher priority, so anything at or below
                        // the foreground value counts as foreground.
                        ApplicationExitInfo.REASON_ANR ->
                            out +=
                                "anr|${if (r.importance <=
                                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                ) {
                                    "foreground"
                                } else {
                                    "background"
                                }}"
                        // A JVM crash already captured locally is not reported twice.
                        ApplicationExitInfo.REASON_CRASH ->
                            if (!hasJvmCrash) out += "jvm_crash|unrecorded"
                    }
                }
            }
            // The stored value never goes backwards. On a first run with no records it becomes 0,
            // so every later record is newer. An exception earlier in the block skips this save,
            // and the same records are offered again next time.
            prefs.edit().putLong(KEY_LAST_EXIT, maxOf(maxTs, lastSeen.coerceAtLeast(0))).apply()
        } catch (e: Exception) {
        }
        return out
    }
}
