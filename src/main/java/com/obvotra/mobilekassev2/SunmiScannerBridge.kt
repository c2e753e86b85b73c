/*
 * Forwards barcode scan broadcasts to Flutter over a MethodChannel and answers a few device
 * queries on that same channel. The init block installs the call handler. Flutter's "start"
 * registers one BroadcastReceiver for three actions, and "stop", onActivityPause and dispose
 * unregister it. The receiverRegistered flag keeps register and unregister idempotent and is what
 * "isStarted" reports. Each broadcast has its payload extracted, empty payloads are dropped, and
 * the rest is posted to the main looper as an "onScan" call. onActivityResume does nothing, so
 * after a pause Flutter has to call "start" again.
 */
package com.obvotra.mobilekassev2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridge zwischen den Sunmi-Scanner-Broadcasts und Flutter, ohne Vendor-SDK.
 *
 * 1. Erkennt, ob wir auf einem Sunmi-Geraet laufen (`Build.MANUFACTURER` ist "SUNMI").
 * 2. Haengt sich an `com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED` als Broadcast-Receiver
 *    und forwardet das Scan-Ergebnis per MethodChannel an Flutter.
 * 3. Reagiert auf Activity-Lifecycle-Events: meldet den Receiver in `onActivityPause` ab.
 */
class SunmiScannerBridge(
    private val context: Context,
    private val channel: MethodChannel
) : MethodChannel.MethodCallHandler {

    /**
     * Becomes true only after registerReceiver returns without throwing. Both register and
     * unregister check it first, so repeated start or stop calls do nothing.
     */
    private var receiverRegistered = false
    /**
     * Main-looper handler that onReceive posts through, so invokeMethod on the channel is always
     * called on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    init {
        // Installing the handler in init means the bridge answers calls as soon as it is
        // constructed; dispose removes it again.
        channel.setMethodCallHandler(this)
        Log.i(TAG, "Bridge registered — manufacturer=${Build.MANUFACTURER} model=${Build.MODEL}")
    }

    // ── MethodChannel-Handler ─────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Exceptions from any branch become a "SUNMI_SCANNER_ERROR" result. start catches its own
        // registration errors, so "start" answers true whenever it returns; the actual
        // registration state is what "isStarted" reports.
        try {
            when (call.method) {
                "isSunmiDevice" -> result.success(isSunmiDevice())
                "getDeviceModel" -> result.success(Build.MODEL)
                "start" -> { start(); result.success(true) }
                "stop" -> { stop(); result.success(true) }
                "isStarted" -> result.success(receiverRegistered)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "onMethodCall(${call.method}) failed", e)
            result.error("SUNMI_SCANNER_ERROR", e.message, null)
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    fun onActivityResume() {
        // Kein automatisches Re-Register; der Receiver wird nur ueber `start` registriert.
    }

    fun start() {
        registerReceiver()
    }

    fun stop() {
        unregisterReceiver()
    }

    /**
     * Pausing unregisters, but resuming does not re-register.
     */
    fun onActivityPause() {
        unregisterReceiver()
    }

    fun dispose() {
        // Unregisters the receiver before detaching the handler, so no "onScan" call is posted to
        // a channel that is being torn down.
        stop()
        channel.setMethodCallHandler(null)
    }

    // ── Scanner-Receiver ─────────────────────────────────────────────

    private fun registerReceiver() {
        if (receiverRegistered) return
        // One filter covers all three actions. extractData later picks which extras to read based
        // on which action arrived.
        val filter = IntentFilter().apply {
            addAction(ACTION_STANDARD)
            addAction(ACTION_TYPO)
            addAction(ACTION_LEGACY)
        }
        try {
            // From API 33 an export flag must be given explicitly. RECEIVER_EXPORTED allows
            // broadcasts sent by other apps, such as the scanner service, to reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                // Vor API 33: kein RECEIVER_EXPORTED-Flag.
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // Only set after a successful call, so a failed registration leaves the flag false and
            // a later "start" tries again.
            receiverRegistered = true
            Log.i(TAG, "Receiver registered for Sunmi scan broadcasts")
        } catch (e: Exception) {
            Log.w(TAG, "registerReceiver failed: ${e.message}")
        }
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterReceiver failed: ${e.message}")
        }
        // Cleared even if unregisterReceiver threw, so the next start always attempts a fresh
        // registration.
        receiverRegistered = false
    }

    /**
     * A single receiver instance is used for both registerReceiver and unregisterReceiver, and
     * unregistering matches by that instance.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            val data = extractData(intent, action)
            // A whitespace-only byte payload also ends up here, because extractData trims it to an
            // empty string.
            if (data.isNullOrEmpty()) {
                Log.d(TAG, "Received $action — empty / null data, skipped")
                return
            }
            Log.i(TAG, "Scan: $data (action=$action)")
            // The map sends the payload as "data" and the raw action string as "source", so
            // Flutter can tell which broadcast delivered the scan.
            main.post {
                channel.invokeMethod(
                    "onScan",
                    mapOf("data" to data, "source" to action)
                )
            }
        }
    }

    // ── Datenextraktion ─────────────────────────────────────────────

    private fun extractData(intent: Intent, action: String): String? {
        // The legacy action reads only its own extra and has no byte-array fallback.
        if (action == ACTION_LEGACY) {
            return intent.getStringExtra(EXTRA_LEGACY_BARCODE)
        }
        // Standard-Action: erst "data" (String), fall zurueck auf "source_byte" (byte[]).
        val asString = intent.getStringExtra(EXTRA_DATA)
        // A string extra is preferred. An empty string counts as missing and falls through to the
        // byte array.
        if (!asString.isNullOrEmpty()) return asString
        val asBytes = intent.getByteArrayExtra(EXTRA_SOURCE_BYTE)
        // A missing or zero-length byte array yields null, and onReceive then skips the broadcast.
        if (asBytes == null || asBytes.isEmpty()) return null
        return try {
            // Decoded as UTF-8 and trimmed, so bytes spelling "ABC123\r\n" become "ABC123".
            String(asBytes, Charsets.UTF_8).trim()
        } catch (e: Exception) {
            Log.w(TAG, "source_byte decode failed: ${e.message}")
            null
        }
    }

    // ── Geraetepruefung ─────────────────────────────────────────────

    private fun isSunmiDevice(): Boolean {
        // The comparison ignores case, so "Sunmi" or "sunmi" also match; `== true` maps a null
        // manufacturer to false.
        return Build.MANUFACTURER?.equals("SUNMI", ignoreCase = true) == true
    }

    companion object {
        private const val TAG = "SunmiScanner"

        // Sunmi-Scanner-Broadcasts
        private const val ACTION_STANDARD = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        private const val ACTION_TYPO = "com.summi.scanner.ACTION_DATA_CODE_RECEIVED"
        private const val ACTION_LEGACY = "scan.rcv.message"

        private const val EXTRA_DATA = "data"
        private const val EXTRA_SOURCE_BYTE = "source_byte"
        private const val EXTRA_LEGACY_BARCODE = "barocode"
    }
}
