/*
 * Connects a Flutter MethodChannel to a scanner module that is driven only by broadcast intents.
 * Flutter calls arrive in onMethodCall and go out as broadcasts. A receiver registered at runtime
 * turns incoming scan and timeout intents into onBarcode and onTimeout calls back over the same
 * channel. Two flags hold the shared state: engineStarted records what start and stop requested,
 * and receiverRegistered keeps registration from happening twice. The host must forward onPause
 * and onResume and call dispose at teardown.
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
 * Handles barcode scanning via a BCR module that is controlled by sending
 * Android broadcast intents and delivers its scan results back the same way.
 *
 * Calls arrive over the given MethodChannel from Flutter.
 */
class BarcodeScannerBridge(
    private val context: Context,
    private val channel: MethodChannel,
) : MethodChannel.MethodCallHandler {

    /**
     * These strings are the whole protocol with the module, so they must match what it sends and
     * expects exactly.
     */
    companion object {
        private const val TAG = "BarcodeBridge"

        // Broadcast actions — send to turn module on/off, trigger scan, etc.
        private const val ACTION_ENABLE_ENGINE      = "com.barcodeservice.on"
        private const val ACTION_DISABLE_ENGINE     = "com.barcodeservice.off"
        private const val ACTION_START_SCAN         = "com.barcodeservice.start.scan"
        private const val ACTION_STOP_SCAN          = "com.barcodeservice.stop.scan"
        private const val ACTION_BEEP_ON            = "com.barcodeservice.settings.beepsound.on"
        private const val ACTION_BEEP_OFF           = "com.barcodeservice.settings.beepsound.off"
        private const val ACTION_OUTPUT_TYPE        = "com.barcodeservice.settings.output.type"
        private const val ACTION_VIRT_BTN_ON        = "com.barcodeservice.settings.virtualbutton.on"
        private const val ACTION_VIRT_BTN_OFF       = "com.barcodeservice.settings.virtualbutton.off"

        // Output-mode values
        private const val OUTPUT_MODE_KEYBOARD      = "0"   // keyboard wedge
        private const val OUTPUT_MODE_BROADCAST     = "1"   // sends broadcast string intents

        // Intents we listen for from the module.
        private const val ACTION_BARCODE_DATA       = "com.barcodeservice.broadcast.string"
        private const val ACTION_SCAN_TIMEOUT       = "com.barcodeservice.scan.result.timeout"

        // Intent extras for the barcode data.
        private const val EXTRA_BARCODE_DATA        = "barcodedata"
        private const val EXTRA_SYMBOLOGY           = "symbology"
        private const val EXTRA_OUTPUT_TYPE         = "OUTPUT_TYPE"
    }

    /**
     * Reflects what this bridge requested, not a state confirmed by the module; it becomes true
     * even if the enable broadcasts failed, because those failures are only logged.
     */
    private var engineStarted = false
    /**
     * True only after a registerReceiver call returned without throwing.
     */
    private var receiverRegistered = false
    /**
     * MethodChannel.invokeMethod must run on the main thread, so results are posted through this
     * handler whatever thread onReceive runs on.
     */
    private val main = Handler(Looper.getMainLooper())

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                ACTION_BARCODE_DATA -> {
                    // A missing extra becomes "" and is then dropped by the isNotEmpty check, so
                    // Flutter never receives an empty barcode; a missing symbology arrives as 0.
                    val data = intent.getStringExtra(EXTRA_BARCODE_DATA) ?: ""
                    val symbology = intent.getIntExtra(EXTRA_SYMBOLOGY, 0)
                    if (data.isNotEmpty()) {
                        Log.d(TAG, "Barcode received: $data (sym=$symbology)")
                        main.post {
                            channel.invokeMethod("onBarcode", mapOf(
                                "data" to data,
                                "symbology" to symbology,
                            ))
                        }
                    }
                }
                ACTION_SCAN_TIMEOUT -> {
                    Log.d(TAG, "Scan timeout")
                    main.post { channel.invokeMethod("onTimeout", null) }
                }
            }
        }
    }

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * Each branch answers result exactly once, and any exception becomes a BARCODE_BRIDGE_ERROR
     * reply. Broadcast failures are already caught inside the helpers, so those calls still reply
     * success.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "start" -> { start(); result.success(true) }
                "stop" -> { stop(); result.success(true) }

                /** Trigger a scan. */
                "triggerScan" -> { sendBroadcast(ACTION_START_SCAN); result.success(null) }

                /** Stop scanning right now. */
                "stopScan" -> { sendBroadcast(ACTION_STOP_SCAN); result.success(null) }

                /** Query whether the engine is currently enabled. */
                "isStarted" -> { result.success(engineStarted) }

                /** Toggle the beep sound the module emits on read. */
                "setBeep" -> {
                    // With no "on" argument the beep is turned on, while setVirtualButton below
                    // defaults to off.
                    val on = call.argument<Boolean>("on") ?: true
                    sendBroadcast(if (on) ACTION_BEEP_ON else ACTION_BEEP_OFF)
                    result.success(null)
                }

                "setVirtualButton" -> {
                    val on = call.argument<Boolean>("on") ?: false
                    sendBroadcast(if (on) ACTION_VIRT_BTN_ON else ACTION_VIRT_BTN_OFF)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "onMethodCall(${call.method}) failed", e)
            result.error("BARCODE_BRIDGE_ERROR", e.message, null)
        }
    }

    /**
     * The receiver is registered before the engine is enabled so that no early result is missed.
     * Output is then switched to broadcast so scans arrive as intents instead of keystrokes. A
     * second call returns early, yet Flutter still gets true.
     */
    fun start() {
        if (engineStarted) return
        registerReceiver()
        sendBroadcast(ACTION_ENABLE_ENGINE)
        setOutputMode(OUTPUT_MODE_BROADCAST)
        engineStarted = true
        Log.i(TAG, "Barcode engine started, output=broadcast")
    }

    /**
     * Reverses start: output goes back to keyboard mode before the engine is disabled, and then
     * the receiver is removed. If nothing was started it returns at once, so dispose can call it
     * unconditionally.
     */
    fun stop() {
        if (!engineStarted) return
        setOutputMode(OUTPUT_MODE_KEYBOARD)
        sendBroadcast(ACTION_DISABLE_ENGINE)
        unregisterReceiver()
        engineStarted = false
        Log.i(TAG, "Barcode engine stopped")
    }

    /** Must be called when the app loses foreground (onPause). */
    fun onActivityPause() {
        // Only the receiver is removed: engineStarted stays true and the module stays enabled, so
        // scans made while paused are not delivered, and onActivityResume can register again.
        unregisterReceiver()
    }

    /** Must be called when the app regains foreground (onResume). */
    fun onActivityResume() {
        if (engineStarted) registerReceiver()
    }

    /**
     * Stops first, then clears the handler so later calls on this channel no longer reach this
     * object.
     */
    fun dispose() {
        stop()
        channel.setMethodCallHandler(null)
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_BARCODE_DATA)
            addAction(ACTION_SCAN_TIMEOUT)
        }
        try {
            // The flag argument exists only from API 33. RECEIVER_EXPORTED lets broadcasts from
            // the module's process reach this receiver, and older versions use the two-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    receiver, filter, Context.RECEIVER_EXPORTED
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // Set only on success, so a failed registration is retried by the next
            // onActivityResume.
            receiverRegistered = true
        } catch (e: Exception) {
            Log.w(TAG, "registerReceiver failed", e)
        }
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        try { context.unregisterReceiver(receiver) } catch (e: Exception) {
            Log.w(TAG, "unregisterReceiver failed", e)
        }
        // Cleared even if unregistering threw, so a stale flag cannot block later registration.
        receiverRegistered = false
    }

    /**
     * Sends an intent that carries only an action; failures are logged and not rethrown.
     */
    private fun sendBroadcast(action: String) {
        try {
            context.sendBroadcast(Intent(action))
        } catch (e: Exception) {
            Log.w(TAG, "sendBroadcast($action) failed", e)
        }
    }

    private fun setOutputMode(mode: String) {
        try {
            val intent = Intent(ACTION_OUTPUT_TYPE).apply {
                putExtra(EXTRA_OUTPUT_TYPE, mode)
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.w(TAG, "setOutputMode($mode) failed", e)
        }
    }
}
