/*
 * Bridges Flutter's "om_scn_mokv2" method channel and three event channels to a MessagingService
 * and an scn_impl agent wrapper. onMethodCall dispatches by method name. Messaging calls need
 * initializeMessaging to have created the service first; otherwise they answer NOT_INITIALIZED.
 * Dart event sinks arrive through stream handlers that are registered when an activity attaches.
 * They are kept in fields and pushed into the service by applyEventSinks, which runs both on each
 * listen and after initialization, so either order works. The current Activity is held in context
 * and cleared on detach, so calls that need it fail while no activity is attached.
 */
package com.om.scn.mkv2.om_scn_mokv2

import android.app.Activity
import android.os.Build
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class OmScnMokv2Plugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine. setupEventChannels dereferences these, so it relies on engine
   * attachment coming before activity attachment.
   */
  private lateinit var channel : MethodChannel
  private lateinit var messageEventChannel : EventChannel
  private lateinit var sessionEventChannel : EventChannel
  private lateinit var connectionEventChannel : EventChannel

  /**
   * These are null until Dart listens and null again after cancel. They are kept here so that a
   * service created later can still receive them.
   */
  private var messageEventSink: EventChannel.EventSink? = null
  private var sessionEventSink: EventChannel.EventSink? = null
  private var connectionEventSink: EventChannel.EventSink? = null

  /**
   * Created by the first initializeMessaging and reused by later calls. It is disposed and nulled
   * only on engine detach.
   */
  private var messagingService: MessagingService? = null
  /**
   * Holds the current Activity, or null between a detach and the next attach or reattach.
   */
  private var context: Activity? = null
  /**
   * Created by initScnAgent, or lazily by autoSleepLockAcquire. While it is null, the release and
   * update branches do nothing.
   */
  private var scnImpl : scn_impl? = null

  companion object {
    private const val TAG = "OmScnMokv2Plugin"
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine")
    channel = MethodChannel(binding.binaryMessenger, "om_scn_mokv2")
    channel.setMethodCallHandler(this)

    // EventChannels registrieren
    messageEventChannel = EventChannel(binding.binaryMessenger, "om_scn_mokv2/messages")
    // Stream handlers for these channels are set later, in setupEventChannels, once an activity is
    // attached.
    sessionEventChannel = EventChannel(binding.binaryMessenger, "om_scn_mokv2/session")
    connectionEventChannel = EventChannel(binding.binaryMessenger, "om_scn_mokv2/connection")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(TAG, "onMethodCall: ${call.method}")

    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }

      "initializeMessaging" -> {
        val serialNumber = call.argument<String>("serialNumber")
        val ctx = context

        // Both values are required, because the Activity is passed to the MessagingService
        // constructor.
        if (serialNumber == null || ctx == null) {
          result.error("INVALID_ARGUMENT", "Serial number or context missing", null)
          return
        }

        try {
          // serviceCreated is only logged. initialize runs on every call, including on an existing
          // service with a new serial.
          val serviceCreated = messagingService == null
          if (messagingService == null) {
            messagingService = MessagingService(ctx)
          }
          Log.d(TAG, "initializeMessaging: serviceCreated=$serviceCreated serial=$serialNumber")
          messagingService?.initialize(serialNumber)
          // Pushes the sinks already held, so listeners that subscribed before initialization
          // start receiving events.
          applyEventSinks()
          result.success(null)
        } catch (e: Exception) {
          // Any exception from construction or initialize is reported to Dart as INIT_FAILED with
          // its message.
          result.error("INIT_FAILED", e.message, null)
        }
      }

      "connectToServer" -> {
        val service = messagingService
        if (service == null) {
          result.error("NOT_INITIALIZED", "MessagingService is not initialized", null)
          return
        }

        val ip = call.argument<String>("ip")
        val port = call.argument<Int>("port")

        // Both the address and the port must be present; no defaults are applied.
        if (ip == null || port == null) {
          result.error("INVALID_ARGUMENT", "IP or port missing", null)
          return
        }

        try {
          service.connectWithAddress(ip, port)
          result.success(null)
        } catch (e: Exception) {
          result.error("CONNECT_FAILED", e.message, null)
        }
      }

      "connectToOrdermanHost" -> {
        val service = messagingService
        if (service == null) {
          result.error("NOT_INITIALIZED", "MessagingService is not initialized", null)
          return
        }
        try {
          // No address arguments are read here; the target is left to the service.
          service.connectToOrdermanHost()
          result.success(null)
        } catch (e: Exception) {
          result.error("CONNECT_FAILED", e.message, null)
        }
      }

      "sendMessage" -> {
        val service = messagingService
        if (service == null) {
          result.error("NOT_INITIALIZED", "MessagingService is not initialized", null)
          return
        }

        val payload = call.argument<String>("message")
        if (payload == null) {
          result.error("INVALID_ARGUMENT", "Message is null", null)
          return
        }

        try {
          // A failure is logged with its stack trace before being returned as SEND_FAILED.
          service.sendMessage(payload)
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "sendMessage failed", e)
          result.error("SEND_FAILED", e.message, null)
        }
      }

      "sendBinaryData" -> {
        val service = messagingService
        if (service == null) {
          result.error("NOT_INITIALIZED", "MessagingService is not initialized", null)
          return
        }

        // The standard codec delivers a Dart Uint8List as a ByteArray.
        val data = call.argument<ByteArray>("data")
        if (data == null) {
          result.error("INVALID_ARGUMENT", "Data is null", null)
          return
        }

        try {
          service.sendBinaryData(data)
          result.success(null)
        } catch (e: Exception) {
          result.error("SEND_FAILED", e.message, null)
        }
      }

      "disconnect" -> {
        val service = messagingService
        if (service == null) {
          // With no service there is nothing to close, so this reports success instead of
          // NOT_INITIALIZED.
          result.success(null)
          return
        }

        try {
          service.disconnect()
          result.success(null)
        } catch (e: Exception) {
          result.error("DISCONNECT_FAILED", e.message, null)
        }
      }

      "initScnAgent" -> {
        val ctx = context
        if (ctx == null) {
          result.error("NO_ACTIVITY", "Activity context is missing", null)
          return
        }
        Log.d("initScnAgent", "initScnAgent")
        // Replaces any earlier scn_impl after releasing its sleep lock and binding. Returns "E"
        // when no binder could be created, otherwise "OK".
        scnImpl?.autoSleepLockRelease()
        scnImpl?.unbind()
        // A fresh instance is created on every call, after the old one has released its lock and
        // closed its binder.
        scnImpl = scn_impl()
        // The !! holds because the instance was assigned on the previous line. The result is "E"
        // when no binder is created and "OK" otherwise.
        val binderResult = scnImpl!!.createSDKBinder(ctx)
        result.success(binderResult)
      }

      "autoSleepLockRelease" -> {
        var res = scnImpl?.autoSleepLockRelease()
        // A null result means no scn_impl exists yet. That case is reported as "OK", so releasing
        // before initScnAgent looks like a normal success.
        if(res === null){
          res = "OK"
        }
        result.success(res)
      }

      "autoSleepLockAcquire" -> {
        // Defaults to 1,800,000 when no timeout is given, and the value is passed unchanged to the
        // lock's acquire.
        val timeout = call.argument<Int>("timeout")?:(30*60*1000)
        val ctx = context
        if (ctx === null) {
          // A missing activity is returned as a successful "E: …" string rather than a channel
          // error, so Dart must check the prefix.
          result.success("E: no activity")
        }else{
          if(scnImpl === null) {
            scnImpl = scn_impl()
          }
          // Binds only if no binder exists. acquire returns "E: no agent" until onAgentAvailable
          // has set the agent.
          scnImpl!!.ensureBound(ctx)
          val res = scnImpl!!.autoSleepLockAcquire(timeout)
          result.success(res)
        }
      }


      "updateApkWithScnAgent" -> {
        val fileName = call.argument<String>("path")
        if (fileName != null) {
          // This is a no-op when scnImpl is null. Success is returned either way, and doSelfUpdate
          // only logs its own failures.
          scnImpl?.doSelfUpdate(fileName)
          result.success("updateApkWithScnAgent")
        }else{
          result.error("INVALID_ARGUMENT", "Datei Pfad wurde nicht übergeben", null)
          
        }
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onDetachedFromEngine")
    // Stops method dispatch, then disposes the messaging service and drops all stored sinks.
    channel.setMethodCallHandler(null)
    messagingService?.dispose()
    messagingService = null
    messageEventSink = null
    sessionEventSink = null
    connectionEventSink = null
  }

  // ActivityAware Implementierung
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d(TAG, "onAttachedToActivity")
    context = binding.activity
    // Handlers are registered again on every attach, each replacing the previous handler for its
    // channel.
    setupEventChannels()
    applyEventSinks()
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.d(TAG, "onDetachedFromActivityForConfigChanges")
    // Only the activity is cleared here; the service, sinks and stream handlers stay across the
    // configuration change.
    context = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.d(TAG, "onReattachedToActivityForConfigChanges")
    context = binding.activity
    setupEventChannels()
    applyEventSinks()
  }

  override fun onDetachedFromActivity() {
    Log.d(TAG, "onDetachedFromActivity")
    context = null
  }

  /**
   * Each onListen stores its sink and reapplies all three to the service. Each onCancel clears its
   * own field and nulls only that sink on the service.
   */
  private fun setupEventChannels() {
    // Message Event Channel
    messageEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d(TAG, "messageEventChannel.onListen")
        messageEventSink = events
        applyEventSinks()
      }

      override fun onCancel(arguments: Any?) {
        Log.d(TAG, "messageEventChannel.onCancel")
        messageEventSink = null
        // Touches only this stream on the service; the other two sinks stay as they are.
        messagingService?.setMessageEventSink(null)
      }
    })

    // Session Event Channel
    sessionEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d(TAG, "sessionEventChannel.onListen")
        sessionEventSink = events
        applyEventSinks()
      }

      override fun onCancel(arguments: Any?) {
        Log.d(TAG, "sessionEventChannel.onCancel")
        sessionEventSink = null
        messagingService?.setSessionEventSink(null)
      }
    })

    // Connection Event Channel
    connectionEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d(TAG, "connectionEventChannel.onListen")
        connectionEventSink = events
        applyEventSinks()
      }

      override fun onCancel(arguments: Any?) {
        Log.d(TAG, "connectionEventChannel.onCancel")
        connectionEventSink = null
        messagingService?.setConnectionEventSink(null)
      }
    })
  }

  private fun applyEventSinks() {
    // Does nothing until a service exists. The stored sinks are applied later by
    // initializeMessaging.
    val service = messagingService ?: return
    Log.d(TAG, "applyEventSinks: msg=${messageEventSink != null}, session=${sessionEventSink != null}, conn=${connectionEventSink != null}")
    // Null sinks are passed through as well, so a cancelled stream is also cleared on the service.
    service.setMessageEventSink(messageEventSink)
    service.setSessionEventSink(sessionEventSink)
    service.setConnectionEventSink(connectionEventSink)
  }
}
