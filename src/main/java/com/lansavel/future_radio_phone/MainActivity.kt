/*
 * Hosts the Flutter UI and connects Dart to native code through four method channels: an open-list
 * handshake, external app launching, device queries (including draining CrashCollector's crash
 * ledger), and self-update. The update path runs from handleUpdaterCall, which checks the
 * arguments, to downloadApk, which streams the APK on a worker thread while hashing it. If the
 * hash matches, installApk runs on the UI thread and opens the system installer through a
 * FileProvider URI. The companion handlers get the activity as a parameter and call its private
 * members. The openListChannel field is shared between configureFlutterEngine and onNewIntent.
 */
package com.lansavel.future_radio_phone

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.regex.Pattern

class MainActivity : FlutterActivity() {
    private val launcherChannel = "com.lansavel.phone/launcher"
    private val updaterChannel = "com.lansavel.phone/updater"
    private val deviceChannel = "com.lansavel.phone/device"
    private val openListChannelName = "com.lansavel.phone/open_list"
    /**
     * Null until configureFlutterEngine runs; onNewIntent uses a safe call, so a tp_open_list
     * intent that arrives before then sends no listWaiting signal.
     */
    private var openListChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Open-list handshake: a waiting list is signalled by an intent extra
        // on the activity, and Dart pulls the pending list (takePending).
        val openListChannel =
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                openListChannelName,
            )
        // The handler is a companion function reference, so it needs no activity; whatever
        // OpenedList.INSTANCE.take() returns becomes the reply to takePending.
        openListChannel.setMethodCallHandler(::takePendingCall)
        this.openListChannel = openListChannel

        // Each remaining channel passes this activity to a companion handler, so the handler can
        // reach private members such as launchExternalApp and downloadApk.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, launcherChannel)
            .setMethodCallHandler { call, result -> handleLauncherCall(this, call, result) }

        // Device introspection and crash consumption: the local crash ledger
        // is drained here.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deviceChannel)
            .setMethodCallHandler { call, result -> handleDeviceCall(this, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, updaterChannel)
            .setMethodCallHandler { call, result -> handleUpdaterCall(this, call, result) }
    }

    /**
     * Replies to result only from the UI thread. An HTTP failure, a hash mismatch or a thrown
     * exception becomes an error reply; success goes on to installApk, which sends the final
     * reply.
     */
    private fun downloadApk(
        url: String,
        fileName: String,
        sha256: String,
        result: MethodChannel.Result,
    ) {
        Thread {
            val updateDir = File(cacheDir, "updates").apply { mkdirs() }
            // Clears every earlier file in the updates folder before downloading, including a
            // partial or same-named one, so at most one APK is kept there.
            updateDir.listFiles()?.forEach { it.delete() } // never accumulate versions
            val dest = File(updateDir, fileName)
            try {
                val connection =
                    URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                // Fails after 15 s if no connection is made; the 120 s limit applies to each read,
                // not to the whole download.
                connection.readTimeout = 120000
                connection.instanceFollowRedirects = true
                connection.connect()
                // Redirects are followed, so this is the final response's status; any code other
                // than 200 is rejected before the body is read.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    runOnUiThread { reportHttpError(result, connection) }
                    return@Thread
                }
                // The digest is updated with exactly the bytes written to dest, so the hash covers
                // the file as it sits on disk.
                val digest = MessageDigest.getInstance("SHA-256")
                connection.inputStream.use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            digest.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                    }
                }
                val actual =
                    digest.digest().joinToString("") { b -> "%02x".format(b) }
                if (actual != sha256) {
                    // A file that fails verification is removed, so it can never reach installApk.
                    dest.delete()
                    runOnUiThread { reportIntegrityFailure(result) }
                    return@Thread
                }
                runOnUiThread { onDownloadComplete(dest, result) }
            } catch (e: Exception) {
                // Deletes whatever was partly written before the exception; the error reply
                // carries the exception message.
                dest.delete()
                runOnUiThread { reportDownloadError(result, e) }
            }
        }.start()
    }

    /**
     * Sends no reply of its own; installApk answers result.
     */
    private fun onDownloadComplete(file: File, result: MethodChannel.Result) = installApk(file.absolutePath, result)

    private fun reportHttpError(result: MethodChannel.Result, connection: HttpURLConnection) {
        result.error("download", "HTTP ${connection.responseCode}", null)
        // Disconnects only after the status code has been read into the error reply.
        connection.disconnect()
    }

    private fun reportDownloadError(result: MethodChannel.Result, e: Exception) {
        result.error("download", e.message ?: "download failed", null)
    }

    private fun reportIntegrityFailure(result: MethodChannel.Result) {
        result.error("integrity", "SHA-256 mismatch", null)
    }

    /**
     * getUriForFile throws if no provider with this authority exposes the path; the catch turns
     * that into an "install" error. A reply of true only means the installer screen was started,
     * not that the package was installed.
     */
    private fun installApk(path: String, result: MethodChannel.Result) {
        try {
            val apkFile = File(path)
            val apkUri =
                FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    apkFile,
                )
            val intent =
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                ).setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
            startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("install", e.message ?: "install failed", null)
        }
    }

    private fun launchExternalApp(url: String): Boolean {
        return try {
            val intent =
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse(url),
                )
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // Returns false instead of throwing when no installed app handles the URI scheme.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    public override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Signals Dart without data or a reply callback; Dart is expected to fetch the list itself
        // through takePending.
        if (intent.getBooleanExtra("tp_open_list", false)) {
            openListChannel?.invokeMethod("listWaiting", null, null)
        }
    }

    companion object {
        private fun takePendingCall(
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            // This channel answers only takePending; every other method name gets notImplemented.
            if (call.method != "takePending") {
                result.notImplemented()
                return
            }
            result.success(OpenedList.INSTANCE.take())
        }

        private fun handleLauncherCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            when (call.method) {
                "launchWaze" -> {
                    result.success(activity.launchExternalApp("waze://"))
                }
                "launchCarPlay" -> {
                    // Always reports false, so Dart sees CarPlay as unavailable.
                    result.success(false)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        private fun handleDeviceCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            when (call.method) {
                "collectCrashes" -> {
                    // collect deletes the ledger and moves the stored exit timestamp forward, so a
                    // second call returns only entries recorded after the first.
                    result.success(CrashCollector.collect(activity))
                }
                "isTv" -> {
                    // A TV if the UI mode is television or the leanback feature is present.
                    val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    // Either test alone is enough, so a leanback device in a non-TV UI mode still
                    // counts as a TV.
                    result.success(
                        uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                            activity.packageManager.hasSystemFeature(
                                PackageManager.FEATURE_LEANBACK,
                            ),
                    )
                }
                "isCallActive" -> {
                    // A call is active while the audio mode is a call mode or the
                    // telephony call state is not idle.
                    val audioMode =
                        try {
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            val mode = am.mode
                            // Ringing and voice-over-internet calls count as calls. Call screening
                            // is checked only on API 33 and above.
                            mode == AudioManager.MODE_RINGTONE ||
                                mode == AudioManager.MODE_IN_CALL ||
                                mode == AudioManager.MODE_IN_COMMUNICATION ||
                                (
                                    Build.VERSION.SDK_INT >= 33 &&
                                        mode == AudioManager.MODE_CALL_SCREENING
                                )
                        } catch (e: Exception) {
                            false
                        }
                    val telecomState =
                        try {
                            val tm =
                                activity.getSystemService(
                                    Context.TELEPHONY_SERVICE,
                                ) as? TelephonyManager
                            // A missing service gives false; if reading callState throws, the
                            // catch also treats telephony as idle.
                            tm != null && tm.callState != TelephonyManager.CALL_STATE_IDLE
                        } catch (e: Exception) {
                            false
                        }
                    // The two checks are independent, so if one fails to read, the other can still
                    // report a call.
                    result.success(audioMode || telecomState)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        private fun handleUpdaterCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            when (call.method) {
                "getAbi" -> {
                    // The first ABI in SUPPORTED_ABIS is the device's most preferred one; the
                    // reply is null if the list is empty.
                    result.success(Build.SUPPORTED_ABIS.firstOrNull())
                }
                "downloadAndInstall" -> {
                    val url = call.argument<String>("url")
                    val fileName = call.argument<String>("fileName")
                    // Lowercased before validation, so an uppercase hex digest passes the check
                    // and matches the lowercase digest computed later.
                    val sha256 = call.argument<String>("sha256")?.lowercase()
                    if (url.isNullOrEmpty() || fileName.isNullOrEmpty()) {
                        result.error("args", "url and fileName are required", null)
                        return
                    }
                    if (!url.startsWith("https://")) {
                        result.error("args", "only https:// updates are allowed", null)
                        return
                    }
                    // Must be exactly 64 hex characters, the length of a SHA-256 hex digest; a
                    // missing argument is rejected as well.
                    if (sha256 == null || !Pattern.compile("^[0-9a-f]{64}$").matcher(sha256).matches()) {
                        result.error("args", "a valid sha256 is required", null)
                        return
                    }
                    // Letters, digits, dot, underscore and hyphen only, ending in .apk.
                    // "app-1.2.apk" passes; "../x.apk" fails on "/", so the file stays inside the
                    // updates folder.
                    if (!Pattern.compile("^[A-Za-z0-9._-]+\\.apk$").matcher(fileName).matches()) {
                        result.error("args", "invalid file name", null)
                        return
                    }
                    // Returns at once; the reply to result arrives later from the download thread,
                    // by way of the UI thread.
                    activity.downloadApk(url, fileName, sha256, result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
}
