/*
 * Bridges a Flutter method channel to a ValneRoImpl payment session on Android. Calls arrive in
 * onMethodCall, which must see initValneRo first so the session exists. Transaction calls then
 * pass their arguments to the session and reply with the string it returns. The activity lifecycle
 * callbacks keep the current Activity and register this object for activity results.
 * onActivityResult filters those results by request code and passes matching ones to the session.
 */
package com.cc.valnero.vr_payment_plugin

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * Connects the "vr_payment_plugin" method channel to ValneRoImpl and forwards activity results
 * to it.
 */
class ValneRoPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

  private lateinit var channel: MethodChannel
  /**
   * Set on attach and reattach and cleared only on full detach, so a config-change detach leaves
   * the previous activity in place.
   */
  private var activity: Activity? = null
  private var activityBinding: ActivityPluginBinding? = null

  /**
   * Set only by initValneRo; any later method arriving first throws
   * UninitializedPropertyAccessException, an activity result arriving first is dropped.
   */
  private lateinit var vrPay: ValneRoImpl

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("vr_payment_plugin", "onAttachedToEngine")
    // The channel name must equal the one the Dart side opens, or no calls arrive.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vr_payment_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
      return
    }
    if (call.method == "initValneRo") {
      Log.d("initValneRo", "initValneRo")
      val apiKey = call.argument<String>("apiKey")
      // Each call builds a fresh ValneRoImpl that replaces any earlier one. Without an apiKey the
      // new instance is left uninitialised. With an apiKey but no attached activity, activity!!
      // throws. Success is replied whenever nothing throws.
      vrPay = ValneRoImpl().also { impl ->
        apiKey?.let { impl.initValneRo(activity!!, it) }
      }
      result.success("initValneRo")
      return
    }
    if (call.method == "getTransactionResult") {
      result.success(vrPay.getResponseResult())
      return
    }
    if (call.method == "startTransaction") {
      var type = call.argument<String>("type") ?: ""
      val amount = call.argument<Int>("amount") ?: 0
      val tip = call.argument<Int>("tip") ?: 0
      // Read as Number because a Dart int arrives as Integer and a double as Double; both become
      // Float, so 7 gives 7.0f.
      val tax = call.argument<Number>("tax")?.toFloat() ?: 0.0f
      val email = call.argument<String>("email") ?: ""
      val cashier = call.argument<String>("cashier") ?: ""
      val userReference = call.argument<String>("reference") ?: ""

      Log.d(
          "startTransaction",
          "type: " + type +
              "amount: " + amount +
              "tip: " + tip +
              " tax: " + tax +
              " email: " + email +
              " cashier: " + cashier +
              "userReference: " + userReference,
      )

      // Type "0" pays, "1" cancels, "2" refunds, "8" runs data clearing and "4" replies
      // SYNC_DISABLED. Any other type, such as "3", replies OK without touching vrPay.
      var response = "OK"
      if (type == "0") {
        response = vrPay.startPayment(amount, tip, tax, email, cashier, userReference)
      }

      if (type == "1") {
        response = vrPay.startCancel(amount, tip, tax, email, cashier, userReference)
      }

      if (type == "2") {
        response = vrPay.startRefund(amount, tip, tax, email, cashier, userReference)
      }

      if (type == "4") {
        response = "SYNC_DISABLED"
      }

      if (type == "8") {
        response = vrPay.startDataClearing(amount, tip, tax, email, cashier, userReference)
      }

      result.success(response)
      return
    }

    else {
      // The else pairs only with the startTransaction check, but every earlier branch returns, so
      // only unknown methods get here.
      result.notImplemented()
    }
  }


  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    activityBinding = binding
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Only the listener registration is undone here; onReattachedToActivityForConfigChanges adds
    // it again on the new binding.
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null

  }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    activityBinding = binding
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivity() {
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
    activity = null
  }

  /**
   * Returns true for 100 and the VR pay me request codes, false for others. Only RESULT_OK results carrying data reach
   * handleResponse, and only after initValneRo; others are dropped.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Request code 100 is consumed without being handled.
    if (requestCode == 100) {
      return true
    } else if (requestCode !in 36293..36298) {
      // another plugin's result (the VR pay me requests use 36293 to 36298): not for vrPay
      return false
    } else {
      // Results in the range that have another result code or no data are still reported as
      // handled by the true below.
      if (resultCode == RESULT_OK && data != null && ::vrPay.isInitialized) {
        vrPay.handleResponse(requestCode, resultCode, data)
      }
    }

    return true
  }

}
