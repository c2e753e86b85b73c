/*
 * Wraps a TecsClient payment-terminal connection and a SmartPOSClient for contactless card reads
 * behind callback-based asynchronous calls. Every public request that talks to a device is queued
 * on one single-thread executor, so terminal operations, read starts and read stops run one at a
 * time in the order they were submitted. Results are posted to the main looper through
 * mainHandler. init must run first: it stores the connection settings and builds tecsClient, which
 * every transaction method uses. A card read keeps its pending callback, listener, timeout
 * runnable and completed flag under smartposReadLock, and the first of card, error, timeout,
 * cancel or start failure to call finishSmartposReadChip ends it.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.smartpos.CTLSCardListener;
import at.evronix.pos.ecr.smartpos.SmartPOSClient;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.logger.LogManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class evronix_impl {

  // Callback interface for async operations
  public interface EvronixTransactionCallback {
    /**
     * Card-read outcomes, including busy, timeout, cancel and device errors, all arrive here as a
     * JSON object with a "status" key; onError is used only by the terminal transaction methods.
     */
    void onSuccess(String responseJson);

    void onError(String error);
  }

  /**
   * Built by init and used by every transaction method; it is null before init and after dispose.
   */
  private TecsClient tecsClient;
  /**
   * Built on demand by ensureSmartPosClient from the init* settings; init resets it to null so the
   * next read builds it again with the new settings.
   */
  private SmartPOSClient smartPosClient;
  private String reference;
  private Activity activity;
  private String type;
  /**
   * Parsed with Double.parseDouble when the transaction runs, so a value such as "12.50" becomes
   * 12.5, and a non-numeric value fails the transaction before the terminal is contacted.
   */
  private String amount = "0.0";
  private final Gson gson = new Gson();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards smartposReadCallback, activeCtlsCardListener, smartposTimeoutRunnable and
   * smartposReadCompleted, which the caller thread, the executor, the SDK listener and the
   * main-thread timeout all touch.
   */
  private final Object smartposReadLock = new Object();
  /**
   * Non-null while a read is pending. It works as the busy marker and as the identity token the
   * start task checks before it registers its listener.
   */
  private EvronixTransactionCallback smartposReadCallback;
  private CTLSCardListener activeCtlsCardListener;
  private Runnable smartposTimeoutRunnable;
  /**
   * Set by the first finishSmartposReadChip call so later calls for the same read return early; a
   * new read resets it to false.
   */
  private boolean smartposReadCompleted = false;
  /**
   * The init* fields keep the connection settings so a SmartPOSClient can be built later with the
   * same values as tecsClient. While initPort is still 0, ensureSmartPosClient treats init as not
   * done.
   */
  private String initTerminalId;
  private String initPassword;
  private String initHost;
  private int initPort = 0;
  private boolean initSsl = false;
  private String initLanguage = "DE";
  private String initCurrency = "EUR";
  /**
   * Connection timeout in milliseconds (180000 = 180 s), passed to both clients.
   */
  private int initTimeout = 180000;

  // Executor service for async operations
  private ExecutorService executorService = 
      Executors.newSingleThreadExecutor();

  public void setReference(String reference) {
    this.reference = reference;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  /**
   * Type codes handled by performTransaction: "0" purchase, "1" cancel, "2" refund, "5" new
   * transaction ID, "90" pre-authorisation, "91" capture, "92" pre-authorisation cancel. Any other
   * value ends with the "Transaction response was null" error.
   */
  public void setType(String type) {
    this.type = type;
  }

  public void init(
      Context context,
      Activity activity,
      String terminalId,
      String password,
      String host,
      String port) {
    // A later call replaces the activity, the settings and tecsClient.
    this.activity = activity;
    initTerminalId = terminalId;
    initPassword = password;
    initHost = host;
    // Integer.parseInt throws NumberFormatException on a non-numeric port, which leaves init
    // before tecsClient is created.
    initPort = Integer.parseInt(port);
    // These four values are reset on every call, so init always uses plain connections, "DE",
    // "EUR" and 180 s, whatever the field defaults say.
    initSsl = false;
    initLanguage = "DE";
    initCurrency = "EUR";
    initTimeout = 180000;

    // Routes the terminal library's own logging through MyLogger for this context.
    LogManager.setLogger(new MyLogger(context));

    tecsClient =
        new TecsClient(
            initTerminalId,
            initPassword,
            initHost,
            initPort,
            initTimeout,
            initSsl,
            initLanguage,
            initCurrency);
    smartPosClient = null;
  }

  /**
   * Performs Evronix transaction asynchronously - calls back when complete
   * Transaction ID may be set before calling via setReference(); otherwise a new one is generated
   * Amount must be set before calling via setAmount()
   * Type must be set before calling via setType()
   * Type, amount and reference are taken when the call is made, so setting them for a later
   * transaction does not change one that is still queued.
   * 
   * @param callback Called on main thread with response or error
   */
  public void doEvronixTransactionAsync(EvronixTransactionCallback callback) {
    final String type = this.type, amount = this.amount, reference = this.reference;
    
    // Submit to executor service for background processing
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        // Because the executor has one thread, this transaction waits behind any earlier
        // transaction and card-read task and blocks those queued after it until it returns.
        performTransaction(type, amount, reference, callback);
      }
    });
  }

  /**
   * Internal method that runs in background thread
   * Delivers result via main thread callback
   */
  private void performTransaction(String type, String amount, String reference, EvronixTransactionCallback callback) {
    try {
      Log.d("evronix_impl", "Starting Evronix transaction in background thread");

      // The amount is parsed for every type, including "5" and "1", so an unparsable amount fails
      // even those types; NumberFormatException reaches the generic catch as "Unexpected error".
      Double parsedAmount = Double.parseDouble(amount);

      // Check if terminal is operational
      Response statusCheck = tecsClient.status();
      Log.d("evronix_impl", "Evronix: LastTrxId:" + tecsClient.getLastTransactionId());
      // The status check gates every type; a failed check returns the terminal's text through
      // onError and no transaction is sent.
      if (!statusCheck.isOk()) {
        deliverError(callback, "Terminal status check failed: " + statusCheck.getResponseText());
        return;
      }

      // This value stays "" for every type except purchase. It is used only as the fallback when
      // the terminal returns no transaction ID.
      String transactionId = "";
      Response response = null;

      // Determine transaction ID and perform transaction based on type
      if (Objects.equals(type, "0")) {
        // PURCHASE transaction
        transactionId = resolvePurchaseTransactionId(reference, tecsClient);
        Log.d(
            "evronix_impl",
            "Using transaction ID for purchase: "
                + transactionId
                + " (source="
                + (hasText(reference) ? "server-reference" : "local-fallback")
                + ")");
        // The ID comes from resolvePurchaseTransactionId: either the caller's reference or a
        // freshly requested terminal ID.
        response = tecsClient.purchase(transactionId, parsedAmount);
      } else if (Objects.equals(type, "2")) {
        // REFUND transaction
        response = tecsClient.refund(parsedAmount);
      } else if (Objects.equals(type, "1")) {
        // CANCEL transaction
        response = tecsClient.cancel(parsedAmount, tecsClient.getLastTransactionId());
      } else if (Objects.equals(type, "5")) {
        // GET_NEW_TRANSACTION ID
        String newTransactionId = tecsClient.newTransactionId();
        // The JSON is built by string concatenation rather than Gson, so the ID is inserted
        // exactly as the terminal returned it.
        String responseJson = "{\"transactionId\":\"" + newTransactionId + "\"}";
        Log.d("evronix_impl", "New Transaction ID generated: " + newTransactionId);
        // Returns before the TrxResponse mapping because this type carries only an ID.
        deliverResult(callback, responseJson);
        return;
      } else if (Objects.equals(type, "90")) {
        response = tecsClient.preauth(parsedAmount); // Pre Authorisierung
      } else if (Objects.equals(type, "91")) {
        // Capture and the pre-authorisation cancel below pass the reference snapshot taken when
        // the call was queued, as set through setReference.
        response = tecsClient.capture(parsedAmount, reference); // Pre Authorisierung Abbuchung
      } else if (Objects.equals(type, "92")) {
        response = tecsClient.preauthCancel(parsedAmount, reference); // Pre Authorisierung abbrechen
      }

      // Build response JSON
      TrxResponse trxresponse = new TrxResponse();
      // The response is null only when no branch matched the type.
      if (response != null) {
        String responseTransactionId = response.getTransactionId();
        // Worked example: a purchase with reference "A1" where the terminal returns an empty ID
        // reports transactionId "A1".
        trxresponse.setTransactionId(
            hasText(responseTransactionId) ? responseTransactionId : transactionId);
        trxresponse.setResponseCode(response.getResponseCode());
        trxresponse.setResponseText(response.getResponseText());
        trxresponse.setReceipt(response.getCustomerReceipt());
        trxresponse.setReference(response.getReceiptNo());
        trxresponse.setAuthCode(response.getAuthCode());
        // Fields with no source are set to "" so their keys appear in the JSON; fields copied from
        // the response are left null when the terminal gives none, and Gson omits null fields by
        // default.
        trxresponse.setReceiptSignature("");
        trxresponse.setReferalText(response.getResponseText());
        trxresponse.setJournalLevel("");
        trxresponse.setTip("");
        trxresponse.setCardExpiry(response.getExpiry());
        trxresponse.setCardName(response.getBrand());
        trxresponse.setCardNumber(response.getCardNumber());
        trxresponse.setCardType("");
        // The date's toString and its getTime value are both sent; with no date they become "" and
        // 0.
        trxresponse.setTrxDate(response.getTransactionDate() != null ? response.getTransactionDate().toString() : "");
        trxresponse.setTrxTime(response.getTransactionDate() != null ? response.getTransactionDate().getTime() : 0);
        
        String responseJson = gson.toJson(trxresponse);
        deliverResult(callback, responseJson);
      } else {
        deliverError(callback, "Transaction response was null");
      }
    } catch (ECRCommunicationException e) {
      Log.e("evronix_impl", "ECR Communication error", e);
      deliverError(callback, "Communication error: " + e.getMessage());
    } catch (ECRException e) {
      Log.e("evronix_impl", "ECR error", e);
      deliverError(callback, "ECR error: " + e.getMessage());
    } catch (Exception e) {
      Log.e("evronix_impl", "Unexpected error", e);
      deliverError(callback, "Unexpected error: " + e.getMessage());
    }
  }

  /**
   * Delivers successful result to the request's own callback on main thread
   */
  private void deliverResult(final EvronixTransactionCallback callback, final String resultJson) {
    // Posting moves the callback to the main thread. Results from tasks that finished in order are
    // delivered in that same order.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        callback.onSuccess(resultJson);
      }
    });
  }

  /**
   * Delivers error to the request's own callback on main thread
   */
  private void deliverError(final EvronixTransactionCallback callback, final String errorMessage) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        callback.onError(errorMessage);
      }
    });
  }

  /**
   * Requests a new Transaction ID from the Evronix terminal (async)
   * 
   * @param callback Called on main thread with transaction ID or error
   */
  public void requestTransactionID(EvronixTransactionCallback callback) {
    // Does the same work as type "5" in performTransaction, but does not depend on the type,
    // amount or reference fields.
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          Log.d("evronix_impl", "Requesting new Transaction ID from terminal");

          Response statusCheck = tecsClient.status();
          if (statusCheck.isOk()) {
            String newTransactionId = tecsClient.newTransactionId();
            String responseJson = "{\"transactionId\":\"" + newTransactionId + "\"}";
            Log.d("evronix_impl", "New Transaction ID generated: " + newTransactionId);
            deliverResult(callback, responseJson);
          } else {
            deliverError(callback, "Terminal status check failed: " + statusCheck.getResponseText());
          }
        } catch (ECRCommunicationException e) {
          Log.e("evronix_impl", "ECR Communication error while requesting Transaction ID", e);
          deliverError(callback, "Communication error: " + e.getMessage());
        } catch (ECRException e) {
          Log.e("evronix_impl", "ECR error while requesting Transaction ID", e);
          deliverError(callback, "ECR error: " + e.getMessage());
        } catch (Exception e) {
          Log.e("evronix_impl", "Unexpected error while requesting Transaction ID", e);
          deliverError(callback, "Unexpected error: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Retrieves details of a specific transaction (async)
   * 
   * @param transactionId The ID of the transaction to query
   * @param callback Called on main thread with transaction details or error
   */
  public void getTransactionDetails(String transactionId, EvronixTransactionCallback callback) {
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          Log.d("evronix_impl", "Getting transaction details for: " + transactionId);

          Response statusCheck = tecsClient.status();
          if (statusCheck.isOk()) {
            // Details are fetched only after a successful status check, like the transaction
            // methods.
            Response response = tecsClient.getTransactionDetails(transactionId);
            
            TrxResponse trxresponse = new TrxResponse();
            String responseTransactionId = response.getTransactionId();
            trxresponse.setTransactionId(
              responseTransactionId != null && !responseTransactionId.isEmpty() ? responseTransactionId : transactionId);
            trxresponse.setResponseCode(response.getResponseCode());
            trxresponse.setResponseText(response.getResponseText());
            // Unlike performTransaction, null response fields here become "" so every key is
            // present in the JSON.
            trxresponse.setReceipt(response.getCustomerReceipt() != null ? response.getCustomerReceipt() : "");
            // A missing receipt number falls back to the queried transaction ID rather than "".
            trxresponse.setReference(response.getReceiptNo() != null ? response.getReceiptNo() : transactionId);
            trxresponse.setAuthCode(response.getAuthCode() != null ? response.getAuthCode() : "");
            trxresponse.setReceiptSignature("");
            trxresponse.setReferalText(response.getResponseText());
            trxresponse.setJournalLevel("");
            trxresponse.setTip("");
            trxresponse.setCardExpiry(response.getExpiry() != null ? response.getExpiry() : "");
            trxresponse.setCardName(response.getBrand() != null ? response.getBrand() : "");
            trxresponse.setCardNumber(response.getCardNumber() != null ? response.getCardNumber() : "");
            trxresponse.setCardType("");
            trxresponse.setTrxDate(response.getTransactionDate() != null ? response.getTransactionDate().toString() : "");
            trxresponse.setTrxTime(response.getTransactionDate() != null ? response.getTransactionDate().getTime() : 0);
            
            String responseJson = gson.toJson(trxresponse);
            Log.d("evronix_impl", "Transaction details retrieved: " + responseJson);
            deliverResult(callback, responseJson);
          } else {
            deliverError(callback, "Terminal status check failed: " + statusCheck.getResponseText());
          }
        } catch (ECRCommunicationException e) {
          Log.e("evronix_impl", "ECR Communication error while getting transaction details", e);
          deliverError(callback, "Communication error: " + e.getMessage());
        } catch (ECRException e) {
          Log.e("evronix_impl", "ECR error while getting transaction details", e);
          deliverError(callback, "ECR error: " + e.getMessage());
        } catch (Exception e) {
          Log.e("evronix_impl", "Unexpected error while getting transaction details", e);
          deliverError(callback, "Unexpected error: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Gets the last transaction ID from the terminal (async)
   * 
   * @param callback Called on main thread with transaction ID or error
   */
  public void getLastTransactionId(EvronixTransactionCallback callback) {
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        try {
          Log.d("evronix_impl", "Getting last transaction ID");
          // No status check is made here; the ID the client reports is returned directly.
          String lastTransactionId = tecsClient.getLastTransactionId();
          
          // A null ID is sent as an empty string: {"transactionId":""}.
          String responseJson = "{\"transactionId\":\"" + (lastTransactionId != null ? lastTransactionId : "") + "\"}";
          Log.d("evronix_impl", "Last Transaction ID: " + lastTransactionId);
          deliverResult(callback, responseJson);
        } catch (Exception e) {
          Log.e("evronix_impl", "Error getting last transaction ID", e);
          deliverError(callback, "Error: " + e.getMessage());
        }
      }
    });
  }

  /**
   * A non-empty reference always wins. A null or "" reference makes a call to the terminal for a
   * new ID, which can throw the client's exceptions to the caller.
   */
  static String resolvePurchaseTransactionId(String reference, TecsClient tecsClient) {
    if (hasText(reference)) {
      return reference;
    }
    return tecsClient.newTransactionId();
  }

  private static boolean hasText(String value) {
    return value != null && !value.isEmpty();
  }

  public void readChipSmartposAsync(int timeoutSeconds, EvronixTransactionCallback callback) {
    // Clamps the timeout to at least one second: 0 or -5 becomes 1 s (1000 ms), and 30 becomes
    // 30000 ms.
    final int safeTimeoutSeconds = Math.max(1, timeoutSeconds);
    final int timeoutMs = safeTimeoutSeconds * 1000;

    // Checking and claiming under the lock means two concurrent callers cannot both become the
    // pending read.
    synchronized (smartposReadLock) {
      // A missing client is reported through onSuccess with status "not_initialized", not through
      // onError.
      if (!ensureSmartPosClient()) {
        final String payload = buildReadChipPayload("not_initialized", null, "not_initialized", "SmartPOS client is not initialized");
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(payload);
          }
        });
        return;
      }

      // A second read while one is pending gets "busy" immediately, and the pending read keeps
      // running.
      if (smartposReadCallback != null) {
        final String payload = buildReadChipPayload("busy", null, "busy", "SmartPOS read already in progress");
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(payload);
          }
        });
        return;
      }

      // Claiming the read here, before any device call, makes later callers see "busy".
      smartposReadCallback = callback;
      smartposReadCompleted = false;

      final CTLSCardListener listener = new CTLSCardListener() {
        @Override
        public void onCardRead(String tagId, byte[] data) {
          // With no tag ID, the raw bytes are shown as hex; for example bytes 0x04, 0xA1 give
          // "04A1", and null or empty data gives "", which the payload then leaves out.
          String normalizedTagId = tagId;
          if (normalizedTagId == null || normalizedTagId.isEmpty()) {
            normalizedTagId = bytesToHex(data);
          }
          Log.d("evronix_impl", "SmartPOS chip read success uid=" + normalizedTagId);
          // Success passes stopRead false, so no stop request is queued; the listener is still
          // removed and the result posted.
          finishSmartposReadChip("success", normalizedTagId, null, null, false);
        }

        @Override
        public void onError(String errorMessage, String errorDescription) {
          Log.w("evronix_impl", "SmartPOS chip read error code=" + errorMessage + " message=" + errorDescription);
          // The SDK's error code and description become the payload's "code" and "message".
          finishSmartposReadChip("error", null, errorMessage, errorDescription, true);
        }
      };
      activeCtlsCardListener = listener;

      smartposTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
          Log.w("evronix_impl", "SmartPOS chip read timeout after " + safeTimeoutSeconds + "s");
          finishSmartposReadChip("timeout", null, "timeout", "chip read timeout", true);
        }
      };
      // A main-thread fallback fires 500 ms after the device timeout (30 s gives 30500 ms). If
      // nothing has ended the read by then, it ends with "timeout" and queues a stop.
      mainHandler.postDelayed(smartposTimeoutRunnable, timeoutMs + 500L);
    }

    // Runs outside the lock on the shared executor. The start therefore waits behind any queued
    // transaction and behind the stop of the previous read (which returns once the device read is
    // closed), while the timeout clock is already running.
    executeSmartposTask(new Runnable() {
      @Override
      public void run() {
        try {
          // Registered before the read starts, so a card presented immediately is still seen, and
          // only while this read is still the pending one: a read that ended (cancelled, timed
          // out) before this task ran is not started.
          synchronized (smartposReadLock) {
            if (smartposReadCallback != callback) {
              return;
            }
            smartPosClient.addCTLSListener(activeCtlsCardListener);
          }
          // The device read starts outside the lock, using the same millisecond timeout as the
          // fallback, minus its 500 ms margin.
          smartPosClient.startCTLSCardRead(timeoutMs);
          Log.d("evronix_impl", "SmartPOS chip read started with timeoutMs=" + timeoutMs);
        } catch (Exception e) {
          Log.e("evronix_impl", "Failed to start SmartPOS chip read", e);
          // Any exception from registering or starting, such as a client that cannot connect, ends
          // the read with code "start_failed" and queues a stop.
          finishSmartposReadChip("error", null, "start_failed", e.getMessage(), true);
        }
      }
    });
  }

  /**
   * Returns a payload to the caller right away. A pending read also gets its own "cancelled"
   * callback on the main thread.
   */
  public String cancelSmartposReadChip() {
    boolean hasActiveRead;
    synchronized (smartposReadLock) {
      hasActiveRead = smartposReadCallback != null;
    }

    if (hasActiveRead) {
      finishSmartposReadChip("cancelled", null, "cancelled", "cancel_requested", true);
      return buildReadChipPayload("cancelled", null, "cancelled", "cancel_requested");
    }

    // With no pending read, a stop is still queued on the existing client; the caller gets "idle".
    if (smartPosClient != null) {
      stopSmartposRead(smartPosClient);
    }
    return buildReadChipPayload("idle", null, "idle", "no_active_read");
  }

  /**
   * Returns true at once for an existing client; otherwise it builds one only when every init
   * setting is present and the port is positive.
   */
  private boolean ensureSmartPosClient() {
    if (smartPosClient != null) {
      return true;
    }

    if (initTerminalId == null || initPassword == null || initHost == null || initPort <= 0) {
      return false;
    }

    try {
      // The client is built while the caller holds smartposReadLock, so a slow constructor delays
      // other lock users.
      smartPosClient =
          new SmartPOSClient(
              initTerminalId,
              initPassword,
              initHost,
              initPort,
              initTimeout,
              initSsl,
              initLanguage,
              initCurrency);
      Log.d("evronix_impl", "SmartPOS client re-created");
      return true;
    } catch (Exception e) {
      Log.e("evronix_impl", "Failed to re-create SmartPOS client", e);
      return false;
    }
  }

  private void finishSmartposReadChip(
      final String status,
      final String tagId,
      final String errorCode,
      final String errorMessage,
      boolean stopRead) {
    // Local copies let the work after the lock use this read's objects even if a new read replaces
    // the fields.
    final EvronixTransactionCallback callbackToNotify;
    final CTLSCardListener listener;
    final Runnable timeoutRunnable;
    final SmartPOSClient currentClient;

    // State is captured and reset under the lock. Listener removal, the stop request and the
    // callback run after the lock is released, so no callback and no SDK call but the start task's
    // listener registration runs while it is held.
    synchronized (smartposReadLock) {
      // The first caller wins: a card read, an error, the timeout, a cancel or a start failure.
      // The remaining calls return here without effect.
      if (smartposReadCompleted) {
        return;
      }
      smartposReadCompleted = true;
      callbackToNotify = smartposReadCallback;
      listener = activeCtlsCardListener;
      timeoutRunnable = smartposTimeoutRunnable;
      currentClient = smartPosClient;

      smartposReadCallback = null;
      activeCtlsCardListener = null;
      smartposTimeoutRunnable = null;
    }

    if (timeoutRunnable != null) {
      // Removing the timeout stops it from firing later and ending a newer read, since the
      // runnable calls finishSmartposReadChip without knowing which read it belongs to.
      mainHandler.removeCallbacks(timeoutRunnable);
    }

    if (currentClient != null && listener != null) {
      try {
        // Listener removal failures are only logged, so the callback is still delivered.
        currentClient.removeCTLSListener(listener);
      } catch (Exception e) {
        Log.w("evronix_impl", "Failed to remove CTLS listener", e);
      }
    }

    if (stopRead && currentClient != null) {
      // The stop goes through the executor, so it runs before any read start queued afterwards.
      stopSmartposRead(currentClient);
    }

    // The callback is null when no read was pending, for example when finish runs with nothing
    // claimed.
    if (callbackToNotify != null) {
      final String payload = buildReadChipPayload(status, tagId, errorCode, errorMessage);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callbackToNotify.onSuccess(payload);
        }
      });
    }
  }

  /** Queues the stop of the device read on the executor, ahead of any read started after it. */
  private void stopSmartposRead(final SmartPOSClient client) {
    // Runs on the executor, or inline when the executor is shut down, through executeSmartposTask.
    executeSmartposTask(new Runnable() {
      @Override
      public void run() {
        try {
          client.stopCTLSCardRead();
        } catch (Exception e) {
          Log.w("evronix_impl", "Failed to stop SmartPOS chip read", e);
        }
      }
    });
  }

  private String buildReadChipPayload(String status, String tagId, String errorCode, String errorMessage) {
    Map<String, String> payload = new HashMap<String, String>();
    // A null status becomes "error". Worked example: status "success" with tag "04A1" gives
    // {"status":"success","uid":"04A1","tagId":"04A1"}; key order follows HashMap iteration.
    payload.put("status", status == null ? "error" : status);
    if (tagId != null && !tagId.isEmpty()) {
      payload.put("uid", tagId);
      payload.put("tagId", tagId);
    }
    // An empty code or message is left out entirely rather than sent as "".
    if (errorCode != null && !errorCode.isEmpty()) {
      payload.put("code", errorCode);
    }
    if (errorMessage != null && !errorMessage.isEmpty()) {
      payload.put("message", errorMessage);
    }
    return gson.toJson(payload);
  }

  private String bytesToHex(byte[] data) {
    if (data == null || data.length == 0) {
      return "";
    }
    final char[] hexArray = "0123456789ABCDEF".toCharArray();
    char[] hexChars = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      // Masking with 0xFF removes sign extension: byte -1 becomes 255, which gives "FF" instead of
      // a negative index.
      int v = data[i] & 0xFF;
      hexChars[i * 2] = hexArray[v >>> 4];
      hexChars[i * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  private void executeSmartposTask(Runnable task) {
    if (task == null) {
      return;
    }
    // Once the executor is shut down, for example after dispose, the task runs inline on the
    // caller's thread, and its exceptions are logged.
    if (executorService == null || executorService.isShutdown()) {
      try {
        task.run();
      } catch (Exception e) {
        Log.w("evronix_impl", "SmartPOS task execution failed", e);
      }
      return;
    }
    try {
      // execute can still reject the task if shutdown happens after the check; the rejection is
      // logged and the task is dropped.
      executorService.execute(task);
    } catch (Exception e) {
      Log.w("evronix_impl", "SmartPOS task scheduling failed", e);
    }
  }

  /**
   * Cleanup resources
   */
  public void dispose() {
    // Cancelling first queues any stop request before shutdown. shutdown lets already queued tasks
    // finish but accepts no new ones.
    cancelSmartposReadChip();
    if (executorService != null && !executorService.isShutdown()) {
      executorService.shutdown();
    }
    smartposReadCallback = null;
    activeCtlsCardListener = null;
    smartposTimeoutRunnable = null;
    // After the fields are cleared, a later read finds no client and rebuilds one from the init*
    // settings if they are set.
    smartPosClient = null;
    tecsClient = null;
  }
}
