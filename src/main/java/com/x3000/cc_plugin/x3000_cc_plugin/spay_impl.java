/*
 * Drives an external card-payment terminal app purely through explicit Android intents and turns
 * the extras it sends back into JSON strings. initSPay must succeed first: it checks that the
 * package picked by isDebug is installed and activates switch mode, and it stores the app ID in
 * private SharedPreferences so a later init with the same ID skips the connect intent.
 * Transaction, reconciliation, recovery and reprint each start an activity for result under their
 * own request code and return at once. The hosting activity has to pass its onActivityResult
 * arguments to handleActivityResult, which builds the JSON, keeps it as lastResult and may clear
 * the connection state when the terminal app reports switch mode as inactive.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Implementierung für CONCARDIS S-POS Integration
 */
public class spay_impl {
    private static final String TAG = "spay_impl";
    
    // S-POS Paketnamen
    private static final String SPOS_PACKAGE = "de.spayment.akzeptanz.android";
    /**
     * Chosen instead of the live package whenever isDebug is true; isSposPackage accepts either
     * name when the connect fallback resolves a handler without a package constraint.
     */
    private static final String SPOS_PACKAGE_DEV = "de.spayment.akzeptanz.android.int";
    
    // S-POS Intent Actions
    private static final String ACTION_CONNECT = "de.spayment.akzeptanz.S_SWITCH_CONNECT";
    private static final String ACTION_DISCONNECT = "de.spayment.akzeptanz.S_SWITCH_DISCONNECT";
    private static final String ACTION_TRANSACTION = "de.spayment.akzeptanz.TRANSACTION";
    private static final String ACTION_REPEAT_LAST = "de.spayment.akzeptanz.REPEAT_LAST_MESSAGE";
    private static final String ACTION_RECONCILIATION = "de.spayment.akzeptanz.RECONCILIATION";
    private static final String ACTION_REPRINT = "de.spayment.akzeptanz.REPRINT_TICKET";
    
    // Activity Request Codes
    public static final int REQUEST_TRANSACTION = 4001;
    /**
     * Only this code is routed to handleReconciliationResult; the other three codes share the
     * generic path in handleActivityResult and differ there only in the requestType label.
     */
    public static final int REQUEST_RECONCILIATION = 4002;
    public static final int REQUEST_RECOVERY = 4003;
    public static final int REQUEST_REPRINT = 4004;
    
    // Member variables
    private Activity activity;
    /**
     * Set by initSPay, even when the install check then fails; disconnectSPay refuses to run while
     * it is still null.
     */
    private String appId;
    private boolean isDebug = false;
    /**
     * In-memory flag checked by every operation before it builds an intent; set by initSPay,
     * cleared by disconnectSPay and vergissSwitchModus. Unlike the stored app ID it does not
     * survive a new instance.
     */
    private boolean isConnected = false;
    private CompletableFuture<String> pendingResult;
    /**
     * Overwritten at the start of every transaction, before startActivityForResult, so it changes
     * even when launching the intent throws.
     */
    private String lastTransactionId;
    /**
     * Not cleared by failed, cancelled or reconciliation results, so it keeps the data of the most
     * recent acceptance until a newer one arrives.
     */
    private String lastTransactionData; // Speichere TransactionData der letzten akzeptierten Transaktion
    /**
     * Written by both result handlers on every path, including cancellations and exceptions, so it
     * always reflects the latest callback and not the latest success.
     */
    private String lastResult;
    private boolean isSimulationMode = false; // No longer used
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // Konstruktor
    public spay_impl(Activity activity) {
        // The activity launches every intent, supplies the package manager and owns the
        // preferences file, so results only come back through that activity's onActivityResult.
        this.activity = activity;
    }
    
    /**
     * S-POS SDK initialisieren und verbinden
     * @param appId Die von CONCARDIS zugewiesene App-ID
     * @param isDebug True für Testsystem, false für Live
     * @return "OK" bei Erfolg, sonst Fehlermeldung
     */
    public String initSPay(String appId, boolean isDebug) {
        // Both fields are assigned before any check, so a failed init still replaces the previous
        // app ID and debug choice.
        this.appId = appId;
        this.isDebug = isDebug;
        
        Log.d(TAG, "Initializing S-POS with App ID: " + appId + ", Debug: " + isDebug);
        
        // Check if S-POS package is installed
        String packageName = isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE;
        // getPackageInfo throws NameNotFoundException when the package is absent, which ends init
        // before any intent is built.
        try {
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Log.d(TAG, "S-POS package found: " + packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "S-POS package not found: " + packageName);
            return "FAIL - S-POS package not installed: " + packageName;
        }
        
        // S-POS Switch mode aktivieren. Die App-ID wird persistiert; ist der Switch Mode
        // für diese App-ID bereits aktiv, wird kein Verbindungs-Intent gesendet.
        if (appId.equals(aktivierteAppId())) {
            // The stored ID survives process restarts, so initialising again with the same ID
            // returns a plain "OK" without reopening the terminal app; a different ID falls
            // through and sends a new connect intent, which then overwrites the stored one.
            isConnected = true;
            Log.d(TAG, "Switch mode already active for App ID " + appId + " - no connect intent sent");
            return "OK";
        }
        
        try {
            Intent connectIntent = new Intent(ACTION_CONNECT);
            connectIntent.setPackage(isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE);
            connectIntent.putExtra("APP_ID", appId);
            
            Log.d(TAG, "Starting intent: " + connectIntent + " with package: " + (isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE));
            
            // Check if the intent can be handled
            PackageManager pm = activity.getPackageManager();
            // resolveActivity returns null when nothing in the chosen package handles the connect
            // action; that case drops to the unconstrained fallback below rather than failing at
            // once.
            if (connectIntent.resolveActivity(pm) != null) {
                activity.startActivity(connectIntent);
                // The connection counts as established as soon as the activity starts, not when
                // the terminal app confirms it; the app ID is stored at the same moment. The
                // suffix "CONNECT_STARTED" lets callers tell a fresh connect from the plain "OK"
                // of the short-circuit above.
                isConnected = true;
                merkeSwitchModus(appId);
                Log.d(TAG, "S-POS Switch mode activated with App ID: " + appId);
                return "OK - CONNECT_STARTED";
            } else {
                Log.e(TAG, "No activity found to handle intent action: " + ACTION_CONNECT);
                
                // Try without package constraint as fallback
                connectIntent = new Intent(ACTION_CONNECT);
                connectIntent.putExtra("APP_ID", appId);
                ComponentName handler = connectIntent.resolveActivity(pm);
                if (handler != null && isSposPackage(handler.getPackageName())) {
                    Log.d(TAG, "Using fallback intent resolved to " + handler.getPackageName());
                    connectIntent.setComponent(handler);
                    activity.startActivity(connectIntent);
                    isConnected = true;
                    merkeSwitchModus(appId);
                    return "OK - CONNECT_STARTED";
                }
                
                return "FAIL - No activity handles S-POS connect intent";
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "S-POS activity not found", e);
            return "FAIL - S-POS activity not found: " + e.getMessage();
        } catch (Exception e) {
            // Any other exception is reported with its message appended; a null message yields the
            // text "FAIL - null".
            Log.e(TAG, "Failed to connect to S-POS", e);
            return "FAIL - " + e.getMessage();
        }
    }
    
    /**
     * S-POS SDK trennen
     * @return "OK" bei Erfolg
     */
    public String disconnectSPay() {
        // Both conditions are needed: isConnected may be false after an S_SWITCH_NOT_CONNECTED
        // result, and appId is null when initSPay was never called.
        if (!isConnected || appId == null) {
            return "FAIL - Not connected";
        }
        
        try {
            Intent disconnectIntent = new Intent(ACTION_DISCONNECT);
            disconnectIntent.setPackage(isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE);
            disconnectIntent.putExtra("APP_ID", appId);
            // Started with startActivity, not for result, so no disconnect outcome reaches
            // handleActivityResult.
            activity.startActivity(disconnectIntent);
            
            // State is cleared only after startActivity returns normally; if it throws,
            // isConnected and the stored app ID both stay set and the next initSPay still
            // short-circuits.
            isConnected = false;
            prefs().edit().remove(KEY_SWITCH_APP_ID).apply();
            Log.d(TAG, "S-POS Switch mode deactivated");
            return "OK";
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to disconnect from S-POS", e);
            return "FAIL - " + e.getMessage();
        }
    }
    
    /**
     * Zahlungstransaktion starten
     * @param amountInCents Betrag in Cent
     * @param tipAmountInCents Trinkgeld-Betrag in Cent
     * @param transactionType 1=Storno, 2=Refund, sonst Kartenzahlung
     * @param merchantReference Optionale Referenz (max. 21 Zeichen)
     * @param transactionData Transaktionsdaten für Stornierung
     * @return Transaktions-ID zur späteren Abfrage
     */
    public String startSPayTransaction(int amountInCents, int tipAmountInCents, 
                                      int transactionType, String merchantReference, 
                                      String transactionData) {
        // Only the in-memory flag is checked; a new instance must call initSPay first even when
        // the stored app ID already matches.
        if (!isConnected) {
            return "FAIL - Not connected to S-POS";
        }
        
        try {
            // Generate unique transaction ID
            String transactionId = UUID.randomUUID().toString();
            // The UUID is returned instead of a status word, so callers tell success from failure
            // by the "FAIL - " prefix, which a UUID string never has. handleActivityResult never
            // reads this ID back.
            lastTransactionId = transactionId;
            
            Intent transactionIntent = new Intent(ACTION_TRANSACTION);
            transactionIntent.setPackage(isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE);
            
            // Required parameters
            transactionIntent.putExtra("de.spayment.akzeptanz.TransactionType", 
                                      mapTransactionType(transactionType));
            // Currency is fixed to EUR; all amount extras are strings of minor units, not numbers.
            transactionIntent.putExtra("de.spayment.akzeptanz.CurrencyISO", "EUR");
            // formatAmount pads to at least three digits: 5 cents becomes "005", 1234 cents stays
            // "1234".
            transactionIntent.putExtra("de.spayment.akzeptanz.Amount", 
                                      formatAmount(amountInCents));
            // Tax is always sent as zero in the same padded format, whatever the caller charges.
            transactionIntent.putExtra("de.spayment.akzeptanz.TaxAmount", "000"); // Fixed
            transactionIntent.putExtra("de.spayment.akzeptanz.TransactionId", transactionId);
            
            // Optional parameters
            if (tipAmountInCents > 0) {
                // Sent only for positive tips; zero or negative tip amounts leave the extra out
                // entirely.
                transactionIntent.putExtra("de.spayment.akzeptanz.TipAmount", 
                                          formatAmount(tipAmountInCents));
            }
            
            if (merchantReference != null && !merchantReference.isEmpty() && 
                merchantReference.length() <= 21) {
                // A reference that is null, empty or longer than 21 characters is silently
                // dropped: a 22-character reference starts the transaction without any reference
                // and no error is returned.
                transactionIntent.putExtra("de.spayment.akzeptanz.merchantReference", 
                                          merchantReference);
            }
            
            // TransactionData only for reversal (transactionType = 1)
            if (transactionType == 1 && transactionData != null) {
                // Only a reversal carries TransactionData; for a refund (type 2) the argument is
                // ignored. getLastTransactionData supplies the value from the last accepted
                // payment for this purpose.
                transactionIntent.putExtra("de.spayment.akzeptanz.TransactionData", 
                                          transactionData);
            }
            
            // Language code
            transactionIntent.putExtra("de.spayment.akzeptanz.LanguageCode", "en");
            
            // Returns immediately; the outcome arrives later through the host activity and
            // handleActivityResult under REQUEST_TRANSACTION.
            activity.startActivityForResult(transactionIntent, REQUEST_TRANSACTION);
            
            Log.d(TAG, "Started S-POS transaction: " + transactionId);
            return transactionId;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start transaction", e);
            return "FAIL - " + e.getMessage();
        }
    }
    
    /**
     * Kassenabschluss starten
     * @return "STARTED" bei Erfolg
     */
    public String startSPayReconciliation() {
        if (!isConnected) {
            return "FAIL - Not connected to S-POS";
        }
        
        try {
            Intent reconcileIntent = new Intent(ACTION_RECONCILIATION);
            reconcileIntent.setPackage(isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE);
            
            // The intent has no extras; its result is handled by handleReconciliationResult
            // because of REQUEST_RECONCILIATION.
            activity.startActivityForResult(reconcileIntent, REQUEST_RECONCILIATION);
            
            Log.d(TAG, "Started S-POS reconciliation");
            return "STARTED";
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start reconciliation", e);
            return "FAIL - " + e.getMessage();
        }
    }
    
    /**
     * Zahlungsrecovery starten (bei unbekanntem Status)
     * @return "STARTED" bei Erfolg
     */
    public String recoverSPayTransaction() {
        if (!isConnected) {
            return "FAIL - Not connected to S-POS";
        }
        
        try {
            // REPEAT_LAST_MESSAGE is used for recovery of last transaction
            Intent recoveryIntent = new Intent(ACTION_REPEAT_LAST);
            recoveryIntent.setPackage(isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE);
            
            // The replayed result goes through the generic path labelled RECOVERY; an ACCEPTED
            // replay with TransactionData also refreshes lastTransactionData.
            activity.startActivityForResult(recoveryIntent, REQUEST_RECOVERY);
            
            Log.d(TAG, "Started S-POS payment recovery");
            return "STARTED";
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start payment recovery", e);
            return "FAIL - " + e.getMessage();
        }
    }
    
    /**
     * Beleg nachdrucken
     * @return "STARTED" bei Erfolg
     */
    public String reprintSPayReceipt() {
        if (!isConnected) {
            return "FAIL - Not connected to S-POS";
        }
        
        try {
            Intent reprintIntent = new Intent(ACTION_REPRINT);
            reprintIntent.setPackage(isDebug ? SPOS_PACKAGE_DEV : SPOS_PACKAGE);
            
            // Like the other operations this returns "STARTED" once the activity is launched;
            // whether printing worked only shows in the later result JSON.
            activity.startActivityForResult(reprintIntent, REQUEST_REPRINT);
            
            Log.d(TAG, "Started S-POS receipt reprint");
            return "STARTED";
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to reprint receipt", e);
            return "FAIL - " + e.getMessage();
        }
    }
    
    /**
     * Activity Result verarbeiten
     * @param requestCode Request Code von startActivityForResult
     * @param resultCode Result Code (RESULT_OK, RESULT_CANCELED)
     * @param data Intent mit Ergebnis-Daten
     * @return JSON String mit Transaktionsergebnis
     */
    public String handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.d(TAG, "📥 handleActivityResult CALLED");
        Log.d(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.d(TAG, "RequestCode: " + requestCode + " (" + getRequestTypeName(requestCode) + ")");
        Log.d(TAG, "ResultCode: " + resultCode + " (" + getResultCodeName(resultCode) + ")");
        Log.d(TAG, "Has Data Intent: " + (data != null));
        
        // Spezialbehandlung für RECONCILIATION
        if (requestCode == REQUEST_RECONCILIATION) {
            // Returns early, so reconciliation results never get the generic requestType line and
            // set "RECONCILIATION" themselves on every path.
            return handleReconciliationResult(resultCode, data);
        }
        
        JsonObject result = new JsonObject();
        
        try {
            // RESULT_OK with null data, or any result code other than OK and CANCELED, matches
            // neither branch and yields JSON holding only requestType.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.d(TAG, "✅ RESULT_OK received, extracting data...");
                String transactionResult = data.getStringExtra("de.spayment.akzeptanz.TransactionResult");
                String resultState = data.getStringExtra("de.spayment.akzeptanz.ResultState");
                
                // Extras are copied verbatim; a missing extra becomes a JSON null, which Gson with
                // default settings leaves out of the serialised string.
                result.addProperty("status", transactionResult);
                result.addProperty("resultState", resultState);
                
                // Any TransactionResult other than ACCEPTED or FAILED, including a missing one,
                // adds neither success nor error, leaving only status, resultState and
                // requestType.
                if ("ACCEPTED".equals(transactionResult)) {
                    result.addProperty("success", true);
                    
                    // Transaktionsdaten
                    String transactionData = data.getStringExtra("de.spayment.akzeptanz.TransactionData");
                    if (transactionData != null) {
                        // The only place lastTransactionData is updated; accepted reconciliations
                        // do not touch it.
                        lastTransactionData = transactionData;
                        result.addProperty("transactionData", transactionData);
                    }
                    
                    // Weitere Daten
                    result.addProperty("cardCircuit", data.getStringExtra("de.spayment.akzeptanz.CardCircuit"));
                    result.addProperty("cardPAN", data.getStringExtra("de.spayment.akzeptanz.CardPAN"));
                    result.addProperty("merchantId", data.getStringExtra("de.spayment.akzeptanz.Merchant"));
                    result.addProperty("terminalId", data.getStringExtra("de.spayment.akzeptanz.TerminalID"));
                    result.addProperty("amount", data.getStringExtra("de.spayment.akzeptanz.Amount"));
                    result.addProperty("tipAmount", data.getStringExtra("de.spayment.akzeptanz.TipAmount"));
                    
                    // Quittungen
                    String merchantReceipt = data.getStringExtra("de.spayment.akzeptanz.MerchantReceipt");
                    String customerReceipt = data.getStringExtra("de.spayment.akzeptanz.CustomerReceipt");
                    
                    // Receipts are kept when non-null, so an empty string still appears in the
                    // JSON, unlike the reconciliation handler, which also rejects empty receipts.
                    if (merchantReceipt != null) {
                        result.addProperty("merchantReceipt", merchantReceipt);
                    }
                    if (customerReceipt != null) {
                        result.addProperty("customerReceipt", customerReceipt);
                    }
                    
                    // Merchant Reference
                    String merchantReference = data.getStringExtra("de.spayment.akzeptanz.merchantReference");
                    if (merchantReference != null) {
                        result.addProperty("merchantReference", merchantReference);
                    }
                } else if ("FAILED".equals(transactionResult)) {
                    // The error text falls back to a fixed message when the terminal app sends
                    // none.
                    result.addProperty("success", false);
                    String error = data.getStringExtra("de.spayment.akzeptanz.ErrorMessage");
                    result.addProperty("error", error != null ? error : "Transaction failed");
                    
                    // Handle specific failure states
                    if ("PrintLastTicket".equals(resultState)) {
                        // Exact state matches pick the follow-up hint; a FAILED result with any
                        // other state carries no action at all.
                        result.addProperty("action", "REPRINT_NEEDED");
                    } else if ("TimedOut".equals(resultState) || "CommunicationError".equals(resultState)) {
                        result.addProperty("action", "RECOVERY_NEEDED");
                    }
                }
                
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // WICHTIG: RESULT_CANCELED bedeutet NICHT immer abgebrochen!
                if (data != null) {
                    // Es gibt Daten - prüfe ob es echte Fehlerdetails sind
                    String transactionResult = data.getStringExtra("de.spayment.akzeptanz.TransactionResult");
                    String resultState = data.getStringExtra("de.spayment.akzeptanz.ResultState");
                    String errorMessage = data.getStringExtra("de.spayment.akzeptanz.ErrorMessage");
                    String switchError = data.getStringExtra("ERROR");
                    
                    // Prüfe auf TimedOut oder CommunicationError (Recovery-Fall)
                    if ("TimedOut".equals(resultState) || "CommunicationError".equals(resultState)) {
                        // Checked before TransactionResult, so a cancelled result carrying FAILED
                        // together with TimedOut lands here and always gets RECOVERY_NEEDED. None
                        // of the cancelled branches set "success", so the key is absent rather
                        // than false.
                        result.addProperty("status", "FAILED");
                        result.addProperty("resultState", resultState);
                        result.addProperty("error", errorMessage != null ? errorMessage : "RESPONSE_TIMEOUT");
                        result.addProperty("action", "RECOVERY_NEEDED");
                        Log.w(TAG, "Transaction timed out or communication error - recovery needed");
                        
                    } else if ("FAILED".equals(transactionResult)) {
                        // Explizites FAILED
                        result.addProperty("status", "FAILED");
                        // Unlike the RESULT_OK path, recovery is also flagged by substring: a
                        // state such as "ConnectionTimeout" contains "Timeout" and gets
                        // RECOVERY_NEEDED. Exact "TimedOut" never reaches here because the branch
                        // above caught it.
                        result.addProperty("resultState", resultState);
                        result.addProperty("error", errorMessage != null ? errorMessage : "Transaction failed");
                        
                        if ("PrintLastTicket".equals(resultState)) {
                            result.addProperty("action", "REPRINT_NEEDED");
                        } else if (resultState != null && (resultState.contains("Timeout") || resultState.contains("Communication"))) {
                            result.addProperty("action", "RECOVERY_NEEDED");
                        }
                        Log.w(TAG, "Transaction failed with result state: " + resultState);
                        
                    } else if ("S_SWITCH_NOT_CONNECTED".equals(switchError)) {
                        // Switch Mode not active - S-POS needs to be connected first
                        vergissSwitchModus();
                        // The stored ID and isConnected were just cleared, so the next initSPay
                        // sends a real connect intent, and every operation fails with "Not
                        // connected" until then.
                        result.addProperty("status", "CANCELLED");
                        result.addProperty("error", "S-POS Switch mode not activated");
                        result.addProperty("action", "RECONNECT_NEEDED");
                    } else {
                        // Andere RESULT_CANCELED mit Daten - behandle als Abbruch
                        result.addProperty("status", "CANCELLED");
                        // The raw ERROR extra becomes the message when present; resultState is
                        // added only when non-null.
                        result.addProperty("error", switchError != null ? switchError : "Transaction cancelled");
                        if (resultState != null) {
                            result.addProperty("resultState", resultState);
                        }
                    }
                } else {
                    // Kein data Intent - Abbruch
                    result.addProperty("status", "CANCELLED");
                    // Cancelled with no data intent at all, which the log line treats as a user
                    // abort.
                    result.addProperty("error", "Transaction cancelled by user");
                    Log.i(TAG, "Transaction cancelled - no data intent (likely user cancellation)");
                }
            }
            
            // Reached on every non-exception path, so the label is present even when neither
            // result branch matched.
            result.addProperty("requestType", getRequestTypeName(requestCode));
            
        } catch (Exception e) {
            Log.e(TAG, "Error handling activity result", e);
            // addProperty replaces existing members, so status, success and error are overwritten,
            // while properties added before the exception, such as resultState or card fields,
            // remain in the JSON.
            result.addProperty("status", "ERROR");
            result.addProperty("success", false);
            result.addProperty("error", "Failed to process result: " + e.getMessage());
        }
        
        // Stored before returning, so getLastResult can hand the same string out again if the
        // caller misses it here.
        lastResult = gson.toJson(result);
        Log.d(TAG, "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        Log.d(TAG, "📤 Sending result to Flutter:");
        Log.d(TAG, "   Status: " + result.get("status"));
        Log.d(TAG, "   Success: " + result.get("success"));
        Log.d(TAG, "   RequestType: " + result.get("requestType"));
        if (result.has("error")) {
            Log.d(TAG, "   Error: " + result.get("error"));
        }
        if (result.has("action")) {
            Log.d(TAG, "   Action: " + result.get("action"));
        }
        Log.d(TAG, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        return lastResult;
    }
    
    /**
     * Spezielle Behandlung für Reconciliation-Ergebnisse
     */
    private String handleReconciliationResult(int resultCode, Intent data) {
        // Same contract as handleActivityResult, but reconciliation-specific: requestType is
        // fixed, empty strings count as missing, and partial data is kept on failure.
        JsonObject result = new JsonObject();
        
        try {
            Log.d(TAG, "Handling Reconciliation result - resultCode: " + resultCode);
            
            // Prüfe Extras für Diagnose
            if (data != null && data.getExtras() != null) {
                // Dumps every extra key with its value for diagnosis, including the receipt texts.
                Log.d(TAG, "Reconciliation extras received:");
                for (String key : data.getExtras().keySet()) {
                    Object value = data.getExtras().get(key);
                    Log.d(TAG, "  " + key + " = " + value);
                }
            } else {
                Log.w(TAG, "Reconciliation: No extras data received!");
            }
            
            // RESULT_OK with null data is not CANCELED either, so it lands in the final branch
            // with the error "Unexpected result code: -1", since RESULT_OK is -1.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Ergebnis von S-POS erhalten
                String transactionResult = data.getStringExtra("de.spayment.akzeptanz.TransactionResult");
                String resultState = data.getStringExtra("de.spayment.akzeptanz.ResultState");
                
                result.addProperty("status", transactionResult);
                result.addProperty("resultState", resultState);
                // Set in every branch here because the early return bypassed the generic
                // requestType line.
                result.addProperty("requestType", "RECONCILIATION");
                
                // Bei ACCEPTED: Daten extrahieren
                if ("ACCEPTED".equals(transactionResult)) {
                    // success stays true even when TerminalID, ReconciliationData or receipts are
                    // missing; those gaps are only logged as warnings.
                    result.addProperty("success", true);
                    
                    // TerminalID extrahieren
                    String terminalId = data.getStringExtra("de.spayment.akzeptanz.TerminalID");
                    if (terminalId != null) {
                        result.addProperty("terminalId", terminalId);
                        Log.d(TAG, "Reconciliation TerminalID: " + terminalId);
                    } else {
                        Log.w(TAG, "Reconciliation: TerminalID not present");
                    }
                    
                    // ReconciliationData
                    String reconciliationData = data.getStringExtra("de.spayment.akzeptanz.ReconciliationData");
                    // Empty strings are rejected as well as null, so an empty ReconciliationData
                    // is left out of the JSON entirely.
                    if (reconciliationData != null && !reconciliationData.isEmpty()) {
                        result.addProperty("reconciliationData", reconciliationData);
                        Log.d(TAG, "Reconciliation data received (length: " + reconciliationData.length() + " chars)");
                    } else {
                        Log.w(TAG, "WARNING: ReconciliationData is null or empty for ACCEPTED reconciliation!");
                    }
                    
                    // Quittungen
                    String merchantReceipt = data.getStringExtra("de.spayment.akzeptanz.MerchantReceipt");
                    String customerReceipt = data.getStringExtra("de.spayment.akzeptanz.CustomerReceipt");
                    
                    if (merchantReceipt != null && !merchantReceipt.isEmpty()) {
                        result.addProperty("merchantReceipt", merchantReceipt);
                        Log.d(TAG, "Merchant receipt received (length: " + merchantReceipt.length() + " chars)");
                    } else {
                        Log.w(TAG, "Reconciliation: Merchant receipt not present or empty");
                    }
                    
                    if (customerReceipt != null && !customerReceipt.isEmpty()) {
                        result.addProperty("customerReceipt", customerReceipt);
                        Log.d(TAG, "Customer receipt received (length: " + customerReceipt.length() + " chars)");
                    } else {
                        Log.w(TAG, "Reconciliation: Customer receipt not present or empty");
                    }
                    
                } else if ("FAILED".equals(transactionResult)) {
                    // A failed reconciliation still forwards any partial ReconciliationData and
                    // TerminalID, so callers must check success before trusting the data as
                    // complete.
                    result.addProperty("success", false);
                    String error = data.getStringExtra("de.spayment.akzeptanz.ErrorMessage");
                    result.addProperty("error", error != null ? error : "Reconciliation failed");
                    Log.e(TAG, "Reconciliation FAILED: " + error);
                    
                    // Auch bei FAILED kann ReconciliationData vorhanden sein (unvollständig)
                    String reconciliationData = data.getStringExtra("de.spayment.akzeptanz.ReconciliationData");
                    if (reconciliationData != null && !reconciliationData.isEmpty()) {
                        result.addProperty("reconciliationData", reconciliationData);
                        Log.d(TAG, "Partial reconciliation data received on FAILED");
                    }
                    
                    // Bei FAILED kann TerminalID trotzdem vorhanden sein
                    String terminalId = data.getStringExtra("de.spayment.akzeptanz.TerminalID");
                    if (terminalId != null) {
                        result.addProperty("terminalId", terminalId);
                    }
                    
                    // Handle reprint/recovery states
                    if ("PrintLastTicket".equals(resultState)) {
                        result.addProperty("action", "REPRINT_NEEDED");
                    } else if ("TimedOut".equals(resultState) || "CommunicationError".equals(resultState)) {
                        result.addProperty("action", "RECOVERY_NEEDED");
                    }
                }
                
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Unlike the generic cancelled path, success is set to false explicitly here.
                result.addProperty("status", "CANCELLED");
                result.addProperty("success", false);
                result.addProperty("requestType", "RECONCILIATION");
                
                if (data != null) {
                    // Check for S_SWITCH_NOT_CONNECTED error
                    String switchError = data.getStringExtra("ERROR");
                    if ("S_SWITCH_NOT_CONNECTED".equals(switchError)) {
                        // Clears the stored ID and isConnected exactly as the transaction path
                        // does, forcing a real reconnect on the next initSPay.
                        vergissSwitchModus();
                        result.addProperty("error", "S-POS Switch mode not activated");
                        result.addProperty("action", "RECONNECT_NEEDED");
                        Log.e(TAG, "Reconciliation cancelled: S-POS not connected");
                    } else {
                        // Reads the same ERROR extra again, so the message equals switchError or
                        // the fixed fallback when it is absent.
                        String error = data.getStringExtra("ERROR");
                        result.addProperty("error", error != null ? error : "Reconciliation cancelled");
                        Log.w(TAG, "Reconciliation cancelled: " + error);
                    }
                } else {
                    // Kein Data Intent - S-POS hat kein Ergebnis geliefert
                    result.addProperty("error", "Reconciliation returned no result (S-POS sent no data)");
                    Log.w(TAG, "Reconciliation: RESULT_CANCELED without any result data - S-POS did not run the reconciliation");
                }
            } else {
                // Fall für unerwartete Result Codes (nicht RESULT_OK oder RESULT_CANCELED)
                result.addProperty("status", "ERROR");
                result.addProperty("success", false);
                result.addProperty("requestType", "RECONCILIATION");
                result.addProperty("error", "Unexpected result code: " + resultCode);
                Log.e(TAG, "Unexpected reconciliation result code: " + resultCode);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error handling reconciliation result", e);
            // Replaces any status or success set before the exception, while keeping properties
            // such as resultState that were already added.
            result.addProperty("status", "ERROR");
            result.addProperty("success", false);
            result.addProperty("error", "Failed to process reconciliation: " + e.getMessage());
            result.addProperty("requestType", "RECONCILIATION");
        }
        
        // Stored as lastResult so getLastResult returns reconciliation outcomes too, not only
        // transactions.
        String jsonResult = gson.toJson(result);
        lastResult = jsonResult;
        Log.d(TAG, "Reconciliation result JSON: " + jsonResult);
        return jsonResult;
    }
    
    /**
     * Letztes Transaktionsergebnis abrufen
     * @return JSON String mit dem letzten Ergebnis oder Status
     */
    public String getLastResult() {
        // Not cleared after reading, so repeated calls return the same JSON until the next result
        // arrives.
        if (lastResult != null) {
            return lastResult;
        }
        
        // Default response indicating no result available
        JsonObject noResult = new JsonObject();
        // Built fresh on each call while no result has been received yet; nothing is stored here.
        noResult.addProperty("status", "NO_RESULT");
        noResult.addProperty("success", false);
        noResult.addProperty("error", "No transaction result available");
        return gson.toJson(noResult);
    }
    
    // Hilfsmethoden
    
    /**
     * TransactionData der letzten akzeptierten Transaktion.
     */
    public String getLastTransactionData() {
        // Null until the first accepted transaction that carried TransactionData; held only in
        // memory, so a new instance starts empty.
        return lastTransactionData;
    }
    
    /**
     * Prüft, ob eine Verbindung besteht
     */
    public boolean isConnected() {
        // Reflects the in-memory flag only, not whether a switch-mode app ID is stored in the
        // preferences.
        return isConnected;
    }

    /**
     * The file holds one key: the app ID for which a connect intent was last started, read by
     * initSPay to skip reconnecting.
     */
    private static final String PREFS_NAME = "x3000_spay";
    private static final String KEY_SWITCH_APP_ID = "switch_mode_app_id";

    private SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file private to this application; the activity is the context
        // that owns it.
        return activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    /** App-ID, für die der S-POS Switch Mode bereits aktiviert ist (Persistenz über Prozessgrenzen). */
    private String aktivierteAppId() {
        // Returns null when nothing is stored, which never equals a real app ID, so initSPay then
        // sends the connect intent.
        return prefs().getString(KEY_SWITCH_APP_ID, null);
    }

    private void merkeSwitchModus(String forAppId) {
        // apply() writes asynchronously, but later reads through the same preferences object see
        // the new value at once.
        prefs().edit().putString(KEY_SWITCH_APP_ID, forAppId).apply();
    }

    /** S-POS meldet S_SWITCH_NOT_CONNECTED: der Switch Mode gilt dort nicht mehr. */
    private void vergissSwitchModus() {
        // Removes the same key that disconnectSPay removes, but also resets isConnected and logs
        // the reason.
        prefs().edit().remove(KEY_SWITCH_APP_ID).apply();
        isConnected = false;
        Log.w(TAG, "Switch mode flag cleared - S-POS reported S_SWITCH_NOT_CONNECTED");
    }
    
    private static boolean isSposPackage(String packageName) {
        // Matches only the two exact package names, so a handler from any other package is
        // rejected in the connect fallback.
        return SPOS_PACKAGE.equals(packageName) || SPOS_PACKAGE_DEV.equals(packageName);
    }
    
    private String mapTransactionType(int type) {
        // Any value other than 1 or 2, for example 0 or 3, is sent as a normal card payment.
        switch (type) {
            case 1: return "PaymentReversal"; // Stornierung
            case 2: return "PaymentRefund";   // Rückerstattung
            default: return "CardPayment";     // Standard payment
        }
    }
    
    private String formatAmount(int amountInCents) {
        // Zero-padded to at least 3 digits
        return String.format("%03d", amountInCents);
    }
    
    private String getRequestTypeName(int requestCode) {
        // Used both in the log and as the requestType field; codes outside the four constants
        // yield "UNKNOWN".
        switch (requestCode) {
            case REQUEST_TRANSACTION: return "TRANSACTION";
            case REQUEST_RECONCILIATION: return "RECONCILIATION";
            case REQUEST_RECOVERY: return "RECOVERY";
            case REQUEST_REPRINT: return "REPRINT";
            default: return "UNKNOWN";
        }
    }
    
    private String getResultCodeName(int resultCode) {
        // Used only for logging; any other code, such as a custom result code, is shown with its
        // number, for example "UNKNOWN(1)".
        switch (resultCode) {
            case Activity.RESULT_OK: return "RESULT_OK";
            case Activity.RESULT_CANCELED: return "RESULT_CANCELED";
            default: return "UNKNOWN(" + resultCode + ")";
        }
    }
}
