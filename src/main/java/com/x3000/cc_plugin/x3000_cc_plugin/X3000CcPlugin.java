/*
 * Bridges a Flutter method channel to several payment backends, each kept in its own field that
 * stays null until a creating call (an init call, or BindService) has run. onMethodCall dispatches
 * on the method name, reads typed arguments from the call, forwards them to the matching instance
 * and answers with a string, a boolean or an error code; most cases first test their field for
 * null and reply NOT_INITIALIZED or a fixed fallback. The current Activity and the binding that
 * delivers activity results come from the ActivityAware callbacks. Results of launched activities
 * return through onActivityResult, which routes them by request code to the spay_impl instance or
 * to the two WPI instances. The detach callbacks unregister the listener and dispose or release
 * some instances, so their creating calls must run again afterwards.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class X3000CcPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,PluginRegistry.ActivityResultListener {
  /**
   * Created in onAttachedToEngine and also used in the other direction, to push onVelretroAtiEvent
   * and onSPayResult messages to Dart.
   */
  private MethodChannel channel;
  /**
   * Set by onAttachedToActivity and onReattachedToActivityForConfigChanges and passed into most
   * backend constructors; it is null until the first attach.
   */
  private Activity activity;
  /**
   * The binding this plugin is registered on as an ActivityResultListener, kept so the listener
   * can be removed from exactly that binding before it is added to another one, leaving at most
   * one registration.
   */
  private ActivityPluginBinding currentBinding;
  /**
   * Replaced by a fresh instance on every SoftposInitCC; the previous instance is simply dropped.
   */
  renbeza_impl renbezaImpl;
  /**
   * Created by the first BindService and reused by later ones, which only swap in the current
   * activity when it changed.
   */
  gptom_impl gptomImpl;
  /**
   * Replaced on every WorldlineInitCC; unlike worldline_wpi23_impl, the old instance gets no
   * Release call.
   */
  worldline worldline_impl;
    /**
     * Request code that onActivityResult matches to hand a result to both WPI instances.
     */
    static final int PICK_WPI_RESULT_CODE = 100;
    static final int PICK_POSIT_RESULT_CODE = 200;
  /**
   * Released before it is replaced, and on activity reattach or detach, so it never outlives the
   * activity it was built with.
   */
  worldline_wpi23 worldline_wpi23_impl;
  /**
   * Disposed and nulled on engine detach and on activity detach.
   */
  evronix_impl evronixImpl;
  /**
   * Kept across repeated VelretroAtiInit calls and disposed on engine or activity detach.
   */
  velretro_ati_impl velretroAtiImpl;
  /**
   * Created by SPayInitCC; it is also the only receiver of the S-Payment request codes in
   * onActivityResult.
   */
  spay_impl spayImpl;
  

  /**
   * The channel name given here must match the one the Dart side opens, or no call reaches
   * onMethodCall.
   */
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Log.i("X3000CcPlugin", "onAttachedToEngine: ");
    Log.i("X3000CcPlugin", "onAttachedToEngine: "+flutterPluginBinding.getBinaryMessenger());
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "x3000_cc_plugin");
    channel.setMethodCallHandler(this);




  }

  /**
   * call.argument is generic, so the declared local type acts as the cast: a Dart value of another
   * type than the local expects fails with ClassCastException at the assignment, and that
   * exception leaves this method.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {


    switch (call.method) {

      case "getPlatformVersion":
        // Replies with a fixed prefix followed by the Android release string of the device.
        result.success("Gigaset Android " + Build.VERSION.RELEASE);
        break;

      case "SoftposInitCC":
        // Locals declared directly under a case live in the scope of the whole switch, so no other
        // case may declare the same name at that level; most later cases keep theirs inside if,
        // else, try or brace blocks.
        String softposMerchantID = call.argument("merchantId");
        String softposCredentials = call.argument("credentials");
        String softposIntegratorId = call.argument("integratorId");
        String softposLabel = call.argument("label");
        // The reply is a fixed "OK" once createClient returns without throwing; it does not carry
        // any outcome of the client setup.
        renbezaImpl = new renbeza_impl(activity);
        renbezaImpl.createClient(softposMerchantID, softposCredentials, softposIntegratorId, softposLabel);
        result.success("OK");
        break;

      case "SoftposClearLastRequestId":
        // Without a client, a static helper does the clearing through the activity, so the stored
        // id can be cleared even before SoftposInitCC.
        if (renbezaImpl != null) {
          renbezaImpl.clearStoredLastRequestId();
        } else {
          renbeza_impl.clearStoredLastRequestIdStatic(activity);
        }
        result.success("OK");
        break;

      case "SoftposLastRequestId":
        // Reading works the same way with or without a client instance, so the last request id can
        // be fetched before SoftposInitCC.
        String cachedLastRequestId = renbezaImpl != null
            ? renbezaImpl.getStoredLastRequestId()
            : renbeza_impl.readStoredLastRequestId(activity);
        result.success(cachedLastRequestId);
        break;


      // Type "0" is a payment, "2" a refund, "1" a reversal and "4" a transaction lookup. All of
      // them need an existing client from SoftposInitCC (else NOT_INITIALIZED). "OK" only means
      // the request was started, and the outcome is read through SoftposResult. An unknown type
      // does nothing but still answers "OK".
      case "SoftposCCTransaction":
        if (renbezaImpl == null) {
          result.error("NOT_INITIALIZED", "Softpos not initialized. Call SoftposInitCC first.", null);
          return;
        }
        String softposType = call.argument("type");
        if (Objects.equals(softposType, "0")) {
          // amount must be a decimal integer string, e.g. "1250" parses to 1250; a missing value
          // throws NullPointerException and "12.50" throws NumberFormatException, both out of the
          // handler.
          long amount = Long.parseLong(Objects.requireNonNull(call.argument("amount")));
          String currency = call.argument("currency");
          String reference = call.argument("reference");
          // ccType reads the same "type" key as softposType, so in this branch it is always "0";
          // payment receives the literal "1" as its first argument.
          String ccType = call.argument("type");
          String sessionId = call.argument("sessionID");
          // Boolean.TRUE.equals yields false for a missing, null or non-Boolean argument.
          boolean confirmOperation = Boolean.TRUE.equals(call.argument("confirmOperation"));
          renbezaImpl.payment("1", amount, currency, reference, sessionId, ccType, confirmOperation);
        }

        if (Objects.equals(softposType, "2")) {
          long amount = Long.parseLong(Objects.requireNonNull(call.argument("amount")));
          String currency = call.argument("currency");
          String refOrNull = call.argument("reference");
          // As in the payment branch, ccType repeats softposType and is "2" here.
          String ccType = call.argument("type");
          String sessionId = call.argument("sessionID");
          boolean confirmOperation = Boolean.TRUE.equals(call.argument("confirmOperation"));
          renbezaImpl.refund("2", amount, currency, refOrNull, sessionId, ccType, confirmOperation);
        }
        if (Objects.equals(softposType, "1")) {
          // amount is parsed here but only the reference reaches reversal, so this branch still
          // throws when amount is missing.
          long amount = Long.parseLong(Objects.requireNonNull(call.argument("amount")));
          String currency = call.argument("currency");
          String refOrNull = call.argument("reference");

          Log.d("X3000CcPlugin", "TransactionId: " + refOrNull);
          renbezaImpl.reversal(refOrNull);
        }

        if (Objects.equals(softposType, "4")) {
          // A lookup needs only the reference; sessionID is read but not passed on.
          String refOrNull = call.argument("reference");
          String sessionId = call.argument("sessionID");
          Log.d("X3000CcPlugin", "getTransaction: " + refOrNull);
          renbezaImpl.getTransaction(refOrNull);

        }

        result.success("OK");
        break;

      case "SoftposResult":
        result.success(renbezaImpl.getResult());
        break;

      // With no bound service this answers false rather than an error, so Dart can poll before
      // BindService.
      case "GetResultAvailable":
        try {
          if (gptomImpl==null){
            result.success(false);
          } else {
            result.success(gptomImpl.getResultAvailable());
          }
        } catch (Exception e) {
          // Unlike GetStateResult, a failure here is rethrown wrapped in RuntimeException instead
          // of being answered through result.error.
          throw new RuntimeException(e);
        }
        break;
      case "GetTransactionResult":
        try {
          if (gptomImpl==null){
            // Without a bound service the answer is an empty string, not an error.
            result.success("");
          } else {
            result.success(gptomImpl.getTransactionResult());
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        break;

      case "GetStateResult":
        try {
          if (gptomImpl==null){
            result.success("");
          } else {
            result.success(gptomImpl.getStateResult());
          }
        } catch (Exception e) {
          // Failures are reported as error code "-4" carrying the exception message as details.
          result.error("-4", "StateResult failed", e.getMessage());
        }
        break;

      case "GetTransactionDetailResult":
        try {
          if (gptomImpl==null){
            result.success("");
          } else {
            result.success(gptomImpl.getTransactionResult());
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        break;
      case "GetTransactionId":
        try {
          if (gptomImpl==null){
            result.success("");
          } else {
            result.success(gptomImpl.getTransactionId());
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        break;

        
        case "GetTransactionDetail" :
             try {
                 if ( gptomImpl == null ) {
                     // Code "-3" is used both when no service is bound and when getDetail throws.
                     result.error("-3", "TransactionDetail failed", "GP TOM service not bound");
                 } else {
                   final String transactionId = call.argument("transactionId");
                     // The reply "OK" only means getDetail returned without throwing; nothing it
                     // produces is sent back here.
                     gptomImpl.getDetail(transactionId);
                     result.success("OK");
                 }
             } catch (Exception e) {
                 result.error("-3", "TransactionDetail failed", e.getMessage());
             }
             break;
        case "GetState" :
             try {
                 if ( gptomImpl == null ) {
                     result.error("-5", "GetState failed ", "GP TOM service not bound");
                 } else {
                   final String transactionId = call.argument("transactionId");
                     // Answered synchronously with whatever getState returns; failures use code
                     // "-5".
                     result.success(gptomImpl.getState(transactionId));
                 }
             } catch (Exception e) {
                 result.error("-5", "GetState failed ", e.getMessage());
             }
             break;

      case "BindService" :
        if (activity == null) {
          // Every BindService outcome is a success reply, and failures are strings starting with
          // "FAIL - ", so Dart has to check the prefix rather than catch an error.
          result.success("FAIL - Activity is null");
          return;
        }
        
        boolean debugEnabled = Boolean.TRUE.equals(call.argument("debug"));
        boolean mockEnabled = Boolean.TRUE.equals(call.argument("mock"));
        
        try {
          if (gptomImpl == null) {
            gptomImpl = new gptom_impl(activity);
          } else if (!gptomImpl.hasActivity(activity)) {
            gptomImpl.updateActivity(activity);
          }

          // Mock has priority: when both flags are true, only setMock is called, and when neither
          // is set, neither call is made.
          if (mockEnabled) {
            gptomImpl.setMock();
          } else if (debugEnabled) {
            gptomImpl.setDebug();
          }

          // Check if already bound
          if (gptomImpl.isServiceConnected()) {
            // An existing connection answers at once without binding again.
            result.success("OK");
            return;
          }

          // Async bind with callback to Flutter
          gptomImpl.bindServiceAsync(new gptom_impl.BindCallback() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            @Override
            public void onBound() {
              // Result muss im Main-Thread zurückgegeben werden
              mainHandler.post(() -> result.success("OK"));
            }
            @Override
            public void onError(String message) {
              new Handler(Looper.getMainLooper()).post(() -> result.success("FAIL - " + message));
            }
          });
        } catch (Exception e) {
          // Exceptions from creating the instance, switching mode or starting the bind also become
          // a "FAIL - " string.
          result.success("FAIL - " + e.getMessage());
        }
        break;
         case "DoTransactionV2":
             try {
                 if ( gptomImpl == null ) {
                     result.error("-2", "Transaction failed", "GP TOM service not bound");
                 } else {
                   final String transactionType = call.argument("transactionType");
                   // amount and tip arrive as strings and are parsed with Long.parseLong below; a
                   // missing tip makes parseLong(null) throw NumberFormatException, which the
                   // catch turns into error "-1".
                   final String amount = call.argument("amount");
                  final  String tip = call.argument("tip");
                  final  String reference = call.argument("reference");
                  final String cancelId = call.argument("cancelId");
                  final boolean printByApp = Boolean.TRUE.equals(call.argument("printByApp"));

                   Log.d("X3000CcPlugin", "DoTransactionV2: " + transactionType + " " + amount + " " + tip + " " + reference+" "+printByApp);
                     String transactionStatus =  gptomImpl.doTransV2(printByApp,false,transactionType ,  Long.parseLong(amount),Long.parseLong(tip) , reference,cancelId);

                     // The status is tested with contains, not equals, so any status text holding
                     // the substring OK is answered as "OK"; otherwise error "-2" carries the full
                     // status as details.
                     if (transactionStatus.contains("OK")){
                       result.success("OK");
                     } else {
                       result.error("-2", "Transaction failed", transactionStatus);
                     }



                 }
             } catch (Exception e) {
                 result.error("-1", "Transaction failed", e.getMessage());
             }
             break;

      // One Velretro ATI instance is kept across repeated init calls. Its events are forwarded to
      // Dart as "onVelretroAtiEvent" only while the channel exists.
      case "VelretroAtiInit":
        // Missing or non-Boolean checkCompatibility counts as false.
        boolean velretroCheckCompatibility = Boolean.TRUE.equals(call.argument("checkCompatibility"));
        if (velretroAtiImpl == null) {
          velretroAtiImpl = new velretro_ati_impl();
        }
        // init is called on every VelretroAtiInit with a new sink and the current activity, and
        // its return value is the synchronous reply; later events travel separately through the
        // channel.
        result.success(velretroAtiImpl.init(activity, new velretro_ati_impl.EventSink() {
          @Override
          public void onEvent(String json) {
            if (channel != null) {
              channel.invokeMethod("onVelretroAtiEvent", json);
            }
          }
        }, velretroCheckCompatibility));
        break;

      case "VelretroAtiBringToForeground":
        if (velretroAtiImpl == null) {
          result.error("NOT_INITIALIZED", "Velretro ATI not initialized.", null);
          return;
        }
        result.success(velretroAtiImpl.bringAppToForeground());
        break;

      case "VelretroAtiAuthorizeTransaction":
        if (velretroAtiImpl == null) {
          result.error("NOT_INITIALIZED", "Velretro ATI not initialized. Call VelretroAtiInit first.", null);
          return;
        }
        // The whole argument map goes to authorizeTransaction unchanged; a call whose arguments
        // are not a map fails this unchecked cast with ClassCastException.
        Map<String, Object> velretroParams = (Map<String, Object>) call.arguments();
        result.success(velretroAtiImpl.authorizeTransaction(velretroParams));
        break;

      case "VelretroAtiCancelLastTransactionOperation":
        if (velretroAtiImpl == null) {
          result.error("NOT_INITIALIZED", "Velretro ATI not initialized. Call VelretroAtiInit first.", null);
          return;
        }
        result.success(velretroAtiImpl.cancelLastTransactionOperation());
        break;

      case "VelretroAtiReprintReceipt":
        if (velretroAtiImpl == null) {
          result.error("NOT_INITIALIZED", "Velretro ATI not initialized. Call VelretroAtiInit first.", null);
          return;
        }
        result.success(velretroAtiImpl.reprintReceipt());
        break;

      case "VelretroAtiGetPinpadInformation":
        if (velretroAtiImpl == null) {
          result.error("NOT_INITIALIZED", "Velretro ATI not initialized. Call VelretroAtiInit first.", null);
          return;
        }
        result.success(velretroAtiImpl.getPinpadInformation());
        break;

      case "VelretroAtiUnbind":
        if (velretroAtiImpl == null) {
          // Without an instance a fixed JSON reply reports the unbind as successful and unbound,
          // without creating an instance.
          result.success("{\"provider\":\"wallee_ati\",\"operation\":\"unbind\",\"state\":\"SUCCESSFUL\",\"bound\":false}");
          return;
        }
        result.success(velretroAtiImpl.unbind());
        break;

      case "VelretroAtiResult":
        if (velretroAtiImpl == null) {
          // Without an instance a fixed JSON reply reports no operation in the IDLE state.
          result.success("{\"provider\":\"wallee_ati\",\"operation\":\"none\",\"state\":\"IDLE\"}");
          return;
        }
        result.success(velretroAtiImpl.getLastResultJson());
        break;

        case "WorldlineInitCC" :
             worldline_impl = new  worldline(activity);
            // The reply only echoes the method name; no connection is made at this point.
            result.success("WorldlineInitCC");
             break;
        case "WorldlineWpi23InitCC" :
             if (worldline_wpi23_impl != null) {
                 // The previous instance is released first, so repeated init calls do not leave it
                 // registered.
                 worldline_wpi23_impl.Release();
             }
             worldline_wpi23_impl = new worldline_wpi23(activity);
             result.success("WorldlineWpi23InitCC OK");
             break;

        case "WorldLineResponse" :
            // Returns what this instance holds, which onActivityResult updates through setResponse
            // or setErrorResponse.
            result.success(worldline_impl.getResponse());
             break;

        case "WorldlineWpi23Response" :
             if (worldline_wpi23_impl == null) {
                 result.error("NOT_INITIALIZED", "Worldline WPI 2.3 not initialized.", null);
             } else {
                 // Returns the state this instance holds, which onActivityResult feeds through
                 // aktivitaetsErgebnis.
                 result.success(worldline_wpi23_impl.getResponse());
             }
             break;

        // A new Evronix instance is created on every call. The reply echoes only the terminal id.
        case "EvronixInitCC" :
             evronixImpl = new evronix_impl();
             evronixImpl.init(activity, activity,
                 call.argument("terminalId"), call.argument("password"),
                 call.argument("host"), call.argument("port"));
             // terminalId is read again only to build the reply: "T1" gives "EvronixInitCC T1",
             // and a missing id gives "EvronixInitCC null" through string concatenation.
             final String terminalId = call.argument("terminalId");
             result.success("EvronixInitCC " + terminalId);
             break;

        // Amount, type and reference are set on the instance before the asynchronous start, which
        // takes them from there when it is called. The callback answers the call exactly once.
        case "EvronixCCTransaction" :
             if (evronixImpl == null) {
                 result.error("NOT_INITIALIZED", "Evronix not initialized. Call EvronixInitCC first.", null);
             } else {
                 final String amount = call.argument("amount");
                 final String type= call.argument("type");
                 final String reference = call.argument("reference");
                 evronixImpl.setAmount(amount);
                 evronixImpl.setType(type);
                 evronixImpl.setReference(reference);

                 evronixImpl.doEvronixTransactionAsync(new evronix_impl.EvronixTransactionCallback() {
                     @Override
                     public void onSuccess(String transactionId) {
                         result.success(transactionId);
                     }
                     
                     @Override
                     public void onError(String error) {
                         result.error("EVRONIX_ERROR", error, null);
                     }
                 });
             }
             break;

        case "EvronixRequestTransactionID":
             if (evronixImpl == null) {
                 result.error("NOT_INITIALIZED", "Evronix not initialized. Call EvronixInitCC first.", null);
             } else {
                 // The transaction id is delivered through the callback, so the reply arrives
                 // asynchronously.
                 evronixImpl.requestTransactionID(new evronix_impl.EvronixTransactionCallback() {
                     @Override
                     public void onSuccess(String transactionID) {
                         result.success(transactionID);
                     }

                     @Override
                     public void onError(String error) {
                         result.error("EVRONIX_ERROR", error, null);
                     }
                 });
             }
             break;

        case "EvronixGetTransactionDetails":
             if (evronixImpl == null) {
                 result.error("NOT_INITIALIZED", "Evronix not initialized. Call EvronixInitCC first.", null);
             } else {
                 final String transactionId = call.argument("transactionId");
                 // Both a missing and an empty id are rejected before the backend is called.
                 if (transactionId == null || transactionId.isEmpty()) {
                     result.error("INVALID_ARGUMENT", "transactionId is required", null);
                 } else {
                     evronixImpl.getTransactionDetails(transactionId, new evronix_impl.EvronixTransactionCallback() {
                         @Override
                         public void onSuccess(String transactionDetails) {
                             result.success(transactionDetails);
                         }

                         @Override
                         public void onError(String error) {
                             result.error("EVRONIX_ERROR", error, null);
                         }
                     });
                 }
             }
             break;

        case "EvronixGetLastTransactionId":
             if (evronixImpl == null) {
                 result.error("NOT_INITIALIZED", "Evronix not initialized. Call EvronixInitCC first.", null);
             } else {
                 evronixImpl.getLastTransactionId(new evronix_impl.EvronixTransactionCallback() {
                     @Override
                     public void onSuccess(String transactionId) {
                         result.success(transactionId);
                     }

                     @Override
                     public void onError(String error) {
                         result.error("EVRONIX_ERROR", error, null);
                     }
                 });
             }
             break;

        case "EvronixSmartposReadChip":
             if (evronixImpl == null) {
                 // This case never answers with result.error: the not-initialized state, and below
                 // native errors too, arrive as JSON strings with a status field.
                 result.success("{\"status\":\"not_initialized\",\"message\":\"Evronix not initialized\"}");
             } else {
                 // A missing timeout defaults to 30 seconds; the Number cast accepts the Integer
                 // or Long the codec delivers, so 45 becomes 45, while a non-number throws
                 // ClassCastException.
                 final int timeoutSeconds = call.argument("timeoutSeconds") == null ? 30 : ((Number) call.argument("timeoutSeconds")).intValue();
                 evronixImpl.readChipSmartposAsync(timeoutSeconds, new evronix_impl.EvronixTransactionCallback() {
                     @Override
                     public void onSuccess(String resultJson) {
                         result.success(resultJson);
                     }

                     @Override
                     public void onError(String error) {
                         // The message goes through escapeJson so the reply stays valid JSON: an
                         // error text bad "x" becomes
                         // {"status":"error","code":"native_error","message":"bad \"x\""}.
                         result.success("{\"status\":\"error\",\"code\":\"native_error\",\"message\":\"" +
                             escapeJson(error) + "\"}");
                     }
                 });
             }
             break;

        case "EvronixSmartposCancelReadChip":
             if (evronixImpl == null) {
                 result.success("{\"status\":\"not_initialized\",\"message\":\"Evronix not initialized\"}");
             } else {
                 // Returns the string from cancelSmartposReadChip as it is; the read-chip call in
                 // progress is answered through its own callback.
                 result.success(evronixImpl.cancelSmartposReadChip());
             }
             break;

        case "WorldlineWpi23CCTransaction" :
             if (worldline_wpi23_impl == null) {
                 result.error("NOT_INITIALIZED", "Worldline WPI 2.3 not initialized. " +
                     "Call WorldlineWpi23InitCC first.", null);
             } else {
                 String wpi23SessionId = call.argument("sessionID");
                // amount is required for every type, including "1" and "4", which do not use it; a
                // missing or non-integer value throws out of the handler.
                final  long wpi23Amount = Long.parseLong(Objects.requireNonNull(call.argument("amount")));
                 final String wpi23Currency = call.argument("currency");
                 final String wpi23RefOrTransactionId = call.argument("reference");
                 final String wpi23Type = call.argument("type");
                 
                 Log.d("X3000CcPlugin", "WorldlineWpi23CCTransaction: type=" + wpi23Type +
                     ", amount=" + wpi23Amount + ", currency=" + wpi23Currency +
                     ", reference=" + wpi23RefOrTransactionId + ", sessionId=" + wpi23SessionId);
                 
                 // Only types "0", "1", "2" and "4" start an operation; any other type starts
                 // nothing but still gets the "Started" reply.
                 if (Objects.equals(wpi23Type, "0")) {
                     worldline_wpi23_impl.Purchase(wpi23Amount, wpi23Currency, wpi23SessionId);
                 } else if (Objects.equals(wpi23Type, "1")) {
                     worldline_wpi23_impl.Reversal(wpi23RefOrTransactionId, wpi23SessionId, wpi23SessionId);
                 } else if (Objects.equals(wpi23Type, "2")) {
                     worldline_wpi23_impl.Refund(wpi23Amount, wpi23Currency, wpi23RefOrTransactionId, wpi23SessionId);
                 } else if (Objects.equals(wpi23Type, "4")) {
                     worldline_wpi23_impl.GetLastTransaction(wpi23SessionId);
                 }
                 
                 // "Started" only means the request went out; the outcome comes back through
                 // onActivityResult and is read with WorldlineWpi23Response.
                 result.success("WorldlineWpi23CCTransaction Started");
             }
             break;

        case "RegisterV2" :
        	 try {
	             if ( gptomImpl == null ) {
	                 // A missing service and an exception from registerV2 both give the same
	                 // "FAIL" success reply, so the exception message does not reach Dart.
	                 result.success("FAIL");
	             } else {
	               gptomImpl.registerV2();
	               result.success("OK");
	             }
	         } catch (Exception e) {
	             result.success("FAIL");
	         }
        	 break;

        case "WorldlineCCTransaction" :
            if (worldline_impl == null) {
                result.error("NOT_INITIALIZED", "Worldline not initialized. Call WorldlineInitCC first.", null);
                return;
            }
            {
                String worldlineSessionId = call.argument("sessionID");
                // amount must parse even for types "1" and "4"; unlike the WPI 2.3 case, these are
                // separate if statements, and unknown types still answer "WorldlineCCTransaction".
                final long amount = Long.parseLong(Objects.requireNonNull(call.argument("amount")));
                final String currency = call.argument("currency");
                final String refOrTransactionId = call.argument("reference");
                final String type = call.argument("type");
                if (Objects.equals(type, "0")) {
                    worldline_impl.Purchase(amount, currency, worldlineSessionId);
                }
                if (Objects.equals(type, "1")) {
                    worldline_impl.Reversal(refOrTransactionId, worldlineSessionId, worldlineSessionId);
                }
                if (Objects.equals(type, "2")) {
                    worldline_impl.Refund(amount, currency, refOrTransactionId, worldlineSessionId);
                }
                if (Objects.equals(type, "4")) {
                    worldline_impl.GetLastTransaction(worldlineSessionId);
                }
                result.success("WorldlineCCTransaction");
            }

            break;

        case "SPayInitCC":
            String spayAppId = call.argument("appId");
            // Missing isDebug is treated as false below; only appId is mandatory.
            Boolean spayIsDebug = call.argument("isDebug");
            
            if (spayAppId == null) {
                result.error("INVALID_ARGUMENT", "App ID is required", null);
                return;
            }
            
            // Each SPayInitCC replaces the previous instance, and the reply is whatever initSPay
            // returns.
            spayImpl = new spay_impl(activity);
            String initSuccess = spayImpl.initSPay(spayAppId, spayIsDebug != null ? spayIsDebug : false);
            result.success(initSuccess);
            break;

        case "SPayIsConnected":
            if (spayImpl == null) {
                // Answers false instead of an error when no instance exists, so connection state
                // can be polled at any time.
                result.success(false);
            } else {
                result.success(spayImpl.isConnected());
            }
            break;

        case "SPayCCTransaction":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }

            String amountStr = call.argument("amount");
            String tipStr = call.argument("tip");
            String transTypeStr = call.argument("type");
            String reference = call.argument("reference");
            String originalTransData = call.argument("originalTransactionData");

            // Missing amount, tip or type default to 0, while present values must parse as int,
            // e.g. "1500" gives 1500; "15.00" or a value above Integer.MAX_VALUE throws
            // NumberFormatException out of the handler.
            int amountInt = amountStr != null ? Integer.parseInt(amountStr) : 0;
            int tipInt = tipStr != null ? Integer.parseInt(tipStr) : 0;
            int transTypeInt = transTypeStr != null ? Integer.parseInt(transTypeStr) : 0;

            // The reply is the synchronous return of startSPayTransaction; the result of the
            // launched activity arrives later through onActivityResult as an onSPayResult message.
            String transactionResult = spayImpl.startSPayTransaction(amountInt, tipInt, transTypeInt, reference, originalTransData);
            result.success(transactionResult);
            break;

        case "SPayRecoverTransaction":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }
            String recoverResult = spayImpl.recoverSPayTransaction();
            result.success(recoverResult);
            break;

        case "SPayReconciliation":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }
            String reconResult = spayImpl.startSPayReconciliation();
            result.success(reconResult);
            break;

        case "SPayReprintReceipt":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }
            String reprintResult = spayImpl.reprintSPayReceipt();
            result.success(reprintResult);
            break;

        case "SPayDisconnect":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }
            String disconnectResult = spayImpl.disconnectSPay();
            result.success(disconnectResult);
            break;

        case "SPayResult":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }
            String lastResult = spayImpl.getLastResult();
            result.success(lastResult);
            break;

        case "SPayGetLastTransactionData":
            if (spayImpl == null) {
                result.error("NOT_INITIALIZED", "S-Payment not initialized", null);
                return;
            }
            String lastTransData = spayImpl.getLastTransactionData();
            // A null from the instance is turned into an empty string, so Dart always receives a
            // String here.
            result.success(lastTransData != null ? lastTransData : "");
            break;

      default:
        // Names not handled above reach Dart as a not-implemented result.
        result.notImplemented();
    }
  }

  /**
   * The handler is cleared first so no new call reaches an instance while it is being disposed.
   * Only Evronix and Velretro ATI are disposed here.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // Vollständiges Plugin-Detachment: alles freigeben.
    if (evronixImpl != null) {
      evronixImpl.dispose();
      evronixImpl = null;
    }
    if (velretroAtiImpl != null) {
      velretroAtiImpl.dispose();
      velretroAtiImpl = null;
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Log.d("X3000CcPlugin", "onAttachedToActivity: ");
    // The activity field is replaced on every attach, and cases that create backends later use
    // this value.
    activity = binding.getActivity();
    
    // Remove old listener if exists
    if (currentBinding != null) {
      // Removing the listener from the previous binding first keeps this plugin registered once,
      // even if attach runs without a detach in between.
      currentBinding.removeActivityResultListener(this);
    }
    
    // Add listener to new binding
    binding.addActivityResultListener(this);
    currentBinding = binding;
  }

  /**
   * Appends one line per call to logs/payment_logs.txt under the app's external files directory,
   * creating the directory when missing; each line is a local-time stamp in yyyy-MM-dd HH:mm:ss
   * form, " - ", the message and a newline. An IOException is logged and not rethrown.
   */
  private void writeLogToFile(String message) {
    try {
      File logDir = new File(activity.getExternalFilesDir(null), "logs");
      if (!logDir.exists()) {
        logDir.mkdirs();
      }
      File logFile = new File(logDir, "payment_logs.txt");
      FileWriter writer = new FileWriter(logFile, true);
      String fullMsg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + " - " + message + "\n";
      writer.append(fullMsg);
      writer.close();
    } catch (IOException e) {
      Log.e("X3000CcPlugin", "Failed to write log to file", e);
    }
  }

  /**
   * Backslashes are escaped first so the backslashes added by the later replacements are not
   * doubled: a"b becomes a\"b, whereas escaping the quote first would end as a\\"b. A null value
   * gives an empty string.
   */
  private String escapeJson(String value) {
    if (value == null) return "";
    return value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }




  /**
   * Returning true marks a result as consumed by this plugin; false lets other listeners see it.
   */
  @Override
  public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // Prüfe ob es ein S-Payment ActivityResult ist (4001-4004)
    if (spayImpl != null && (requestCode == spay_impl.REQUEST_TRANSACTION || requestCode == spay_impl.REQUEST_RECONCILIATION
        || requestCode == spay_impl.REQUEST_RECOVERY || requestCode == spay_impl.REQUEST_REPRINT)) {
      // S-Payment codes are handled only when spayImpl exists; otherwise these codes fall through
      // the WPI check and end at false.
      String spayResult = spayImpl.handleActivityResult(requestCode, resultCode, data);
      
      // Send result to Flutter
      if (channel != null) {
        // The message is posted to the main looper so invokeMethod runs on the platform thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            channel.invokeMethod("onSPayResult", spayResult);
          }
        });
      }
      // The S-Payment result counts as consumed even when no channel exists to forward it.
      return true;
    }
    
    // WPI ActivityResult (requestCode == 100)
    if (requestCode == PICK_WPI_RESULT_CODE) {
      // With no Intent, both implementations get an error response (WPI 2.3 its cancel error for a
      // cancelled result), and false lets other listeners still see the result.
      if (data == null) {
        if (worldline_wpi23_impl != null) {
          worldline_wpi23_impl.aktivitaetsErgebnis(resultCode, null, null);
        }
        if (worldline_impl != null) {
          worldline_impl.setErrorResponse("No data returned");
        }
        return false;
      }
      
      // The WPI activity returns the session id and the response text as string extras.
      String sessionId = data.getStringExtra("WPI_SESSION_ID");
      String wpiResponse = data.getStringExtra("WPI_RESPONSE");
      
      Log.d("X3000CcPlugin", "WPI onActivityResult: resultCode=" + resultCode + ", response=" + wpiResponse);
      
      // Beide Impls aufrufen (WPI 2.3 und klassische WPI)
      boolean handled = false;
      // handled follows only the WPI 2.3 instance; worldline_impl is updated as well but does not
      // affect the return value.
      if (worldline_wpi23_impl != null) {
        handled = worldline_wpi23_impl.aktivitaetsErgebnis(resultCode, wpiResponse, sessionId);
      }
      if (worldline_impl != null) {
        // A null response records an error, RESULT_OK stores the response and RESULT_CANCELED
        // records a cancellation; any other result code leaves worldline_impl unchanged.
        if (wpiResponse == null) {
          worldline_impl.setErrorResponse("No data returned");
        } else {
          if (resultCode == Activity.RESULT_OK) {
            worldline_impl.setResponse(wpiResponse);
          } else if (resultCode == Activity.RESULT_CANCELED) {
            worldline_impl.setErrorResponse("Transaction cancelled");
          }
        }
      }
      return handled;
    }
    
    // Request codes other than the S-Payment and WPI ones are left to other listeners.
    return false;
  }

  /**
   * Only the listener is removed during a configuration change; the activity field and all backend
   * instances stay until the reattach.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Clean up listener during config changes
    if (currentBinding != null) {
      currentBinding.removeActivityResultListener(this);
      currentBinding = null;
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Remove old listener
    if (currentBinding != null) {
      currentBinding.removeActivityResultListener(this);
    }
    
    // Re-add listener to new binding
    binding.addActivityResultListener(this);
    // The binding is stored before the activity so that a later detach removes the listener from
    // this new binding.
    currentBinding = binding;
    activity = binding.getActivity();

    // WPI 2.3 is tied to the previous activity: release it
    if (worldline_wpi23_impl != null) {
      worldline_wpi23_impl.Release();
      worldline_wpi23_impl = null;
    }
  }

  /**
   * Releases the Evronix, Velretro ATI and WPI 2.3 instances. Their init calls must run again once an
   * activity is attached.
   */
  @Override
  public void onDetachedFromActivity() {
    // Clean up listener when Activity becomes unavailable
    if (currentBinding != null) {
      // Unregistering first stops activity results from reaching instances that are disposed next.
      currentBinding.removeActivityResultListener(this);
      currentBinding = null;
    }

    // Activity wird getrennt → Evronix-SDK und Velretro-ATI freigeben.
    if (evronixImpl != null) {
      evronixImpl.dispose();
      evronixImpl = null;
    }
    if (velretroAtiImpl != null) {
      velretroAtiImpl.dispose();
      velretroAtiImpl = null;
    }

    // WPI 2.3 trennen
    if (worldline_wpi23_impl != null) {
      // The instance is nulled after release, so WorldlineWpi23Response answers NOT_INITIALIZED
      // until WorldlineWpi23InitCC runs again.
      worldline_wpi23_impl.Release();
      worldline_wpi23_impl = null;
    }
  }
}
