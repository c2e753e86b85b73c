package com.renlavel.renlavel;

import android.app.Activity;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Bridges the "renlavel" channel to PowerManagerImpl. The Activity is captured on
 * attach, and the screen-on calls need it before they can build a PowerManagerImpl.
 */
public class AndroidManagerPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached
  private MethodChannel channel;
  private Activity activity;
  private PowerManagerImpl wakelock;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "renlavel");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "pm_wakelock":
        if (wakelock == null) wakelock = new PowerManagerImpl(activity);
        wakelock.wakelock();
        result.success("wakelock");
        break;
      case "pm_screen_on_acquire": {
        // Answers success with "NO_ACTIVITY" rather than an error, so Dart callers must check the
        // returned string.
        if (activity == null) {
          result.success("NO_ACTIVITY");
          break;
        }
        // One PowerManagerImpl is created lazily and reused, so a later release call reaches the
        // same lock.
        if (wakelock == null) wakelock = new PowerManagerImpl(activity);
        Number t = call.argument("timeoutMs");
        // A missing timeoutMs becomes 10 × 60 × 1000 = 600,000 ms.
        long timeoutMs = (t != null) ? t.longValue() : 10 * 60 * 1000L; // default 10min
        wakelock.acquireScreenOn(timeoutMs);
        result.success("OK");
        break;
      }
      case "pm_screen_on_release": {
        // Before any acquire this does nothing and still reports "OK".
        if (wakelock != null) wakelock.releaseScreenOn();
        result.success("OK");
        break;
      }
      default:
        // Unknown method names are reported to Dart as not implemented.
        result.notImplemented();
        break;
    }

  }
  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }






  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
  }

  @Override
  public void onDetachedFromActivity() {
    // The wake-up lock of pm_wakelock is held until the activity goes.
    if (wakelock != null) wakelock.releaseWakelock();
  }
}
