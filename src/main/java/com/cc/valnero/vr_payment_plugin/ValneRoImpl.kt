/*
 * Launches VR payment app requests through the vrpayme library and keeps the latest outcome for
 * the caller to fetch later. Each start method clears the stored outcome, launches one request
 * through RequestBuilder and at once returns a launch status string. The real outcome arrives when
 * the caller passes a request code, result code and Intent to handleResponse, which picks a
 * ResponseHandler parser by request code and stores a PaymentResponseResult. getResponseResult
 * serialises whatever was stored last. initValneRo must run first, because it sets the Activity
 * used for every launch and the API key kept in the shared Constants.API_KEY.
 */
package com.cc.valnero.vr_payment_plugin

import android.app.Activity
import android.content.Intent
import android.util.Log

import de.valnero.vrpayme.lib.AppNotInstalledException
import de.valnero.vrpayme.lib.CancellationResult
import de.valnero.vrpayme.lib.CancellationResultStatus
import de.valnero.vrpayme.lib.DataClearingResult
import de.valnero.vrpayme.lib.DataClearingResultStatus
import de.valnero.vrpayme.lib.PaymentResult
import de.valnero.vrpayme.lib.PaymentResultStatus
import de.valnero.vrpayme.lib.RequestBuilder
import de.valnero.vrpayme.lib.RequestBuilderException
import de.valnero.vrpayme.lib.ResponseHandler
import de.valnero.vrpayme.lib.ResponseHandlerException
import de.valnero.vrpayme.lib.SyncResult
import de.valnero.vrpayme.lib.SyncResultStatus

class ValneRoImpl {
    /**
     * Activity handed to every RequestBuilder call; being lateinit, any start method called before
     * initValneRo throws UninitializedPropertyAccessException when the launcher reads it.
     */
    private lateinit var activity: Activity;
    /**
     * Holds a single outcome at a time: initValneRo and every start method reset it to
     * PaymentResponseResult.empty(), and only handleResponse fills it, so starting a new request
     * discards the previous outcome.
     */
    private lateinit var paymentResponseResult: PaymentResponseResult;

    /**
     * The key goes into the shared Constants.API_KEY rather than a field of this instance, so a
     * later initValneRo on any ValneRoImpl replaces the key that every instance sends with its
     * next request.
     */
    fun initValneRo(activity: Activity, apiKey: String) {
        this.activity = activity;
        paymentResponseResult = PaymentResponseResult.empty();

        Constants.API_KEY = apiKey;
    }

    /**
     * Returns only whether the launch went through ("OK" or an error code from executePayment);
     * until handleResponse records the reply, getResponseResult reports the empty value set here.
     */
    fun startPayment(amount: Int, tip: Int, tax: Float, email: String, cashier: String, userReference: String): String {
        paymentResponseResult = PaymentResponseResult.empty();
        // The argument order changes here: tax comes before tip, matching executePayment's
        // parameter list rather than this method's.
        val payResult = executePayment(amount, tax, tip, cashier, email, userReference);

        return payResult;
    }

    /**
     * Same flow as startPayment, but launched through executeRefund, so handleResponse later
     * treats the reply as a refund.
     */
    fun startRefund(amount: Int, tip: Int, tax: Float, email: String, cashier: String, userReference: String): String {
        paymentResponseResult = PaymentResponseResult.empty();
        val payResult = executeRefund(amount, tax, tip, cashier, email, userReference);

        return payResult;
    }

    /**
     * Of these arguments only amount and userReference reach the request; executeCancellation
     * sends userReference as the identifier.
     */
    fun startCancel(amount: Int, tip: Int, tax: Float, email: String, cashier: String, userReference: String): String {
        paymentResponseResult = PaymentResponseResult.empty();
        val payResult = executeCancellation(amount, tax, tip, cashier, email, userReference);

        return payResult;
    }

    /**
     * None of the arguments reach the request, since executeDataClearing starts a data-clearing
     * request with only the key and Activity.
     */
    fun startDataClearing(amount: Int, tip: Int, tax: Float, email: String, cashier: String, userReference: String): String {
        paymentResponseResult = PaymentResponseResult.empty();
        val payResult = executeDataClearing(amount, tax, tip, cashier, email, userReference);

        return payResult;
    }

    /**
     * None of the arguments reach the request; executeSync starts a bare sync, and the operation
     * it reports decides what handleResponse stores.
     */
    fun startSync(amount: Int, tip: Int, tax: Float, email: String, cashier: String, userReference: String): String {
        paymentResponseResult = PaymentResponseResult.empty();
        val payResult = executeSync(amount, tax, tip, cashier, email, userReference);

        return payResult;
    }

    /**
     * Matches requestCode against five fixed codes and parses data with the matching
     * ResponseHandler method. A code that matches none leaves the stored outcome unchanged, for
     * example still empty right after a start method. The codes are distinct, so at most one
     * branch runs, and each branch's catch stores a generic failure and returns.
     */
    fun handleResponse(requestCode: Int, resultCode: Int, data: Intent) {
        Log.d("Payment", "RequestCode: $requestCode, ResultCode: $resultCode")

        // payment (36293) or refund (36297) request
        if (
          requestCode == 36293 ||
          requestCode == 36297
        ) {
          try {
            // Payment and refund both yield a PaymentResult, so only the parser differs; the
            // status handling below serves both and logs under "Payment" for refunds too.
            val result: PaymentResult = when (requestCode) {
              36297 ->
                ResponseHandler.parseRefundResult(requestCode, resultCode, data)
              else -> ResponseHandler.parsePaymentResult(requestCode, resultCode, data)
            }

            Log.d("Payment", "Payment result ${result.status} ")

            // Only SUCCESS copies data from the library result; every other status stores a
            // failure built by PaymentResponseResult.failure from a fixed German message such as
            // "Keine Verbindung".
            when (result.status) {
              PaymentResultStatus.SUCCESS -> {
                Log.d("Payment", "Payment successful")
                // Copies amount, tax, identifier, card brand and type, masked PAN, user reference
                // and receipt, then the status text, false, an empty message and true; the success
                // records below use the same trailing false and true.
                paymentResponseResult = PaymentResponseResult(
                    result.amount,
                    result.tax,
                    result.identifier,
                    result.cardBrand,
                    result.cardType,
                    result.maskedPan,
                    result.userReference,
                    result.customerReceipt,
                    result.status.toString(),
                    false,
                    "",
                    true
                )
              }
              PaymentResultStatus.FAILURE -> {
                paymentResponseResult = PaymentResponseResult.failure("Zahlung fehlgeschlagen");
                Log.d("Payment", "Payment cancelled" + this)
              };
              PaymentResultStatus.PROCESS_RUNNING -> paymentResponseResult = PaymentResponseResult.failure("Zahlung läuft noch")
              PaymentResultStatus.NOT_READY -> {
                paymentResponseResult = PaymentResponseResult.failure("Nicht bereit");
                Log.d("Payment", "Nicht bereit");
              }
              PaymentResultStatus.INVALID_INPUT -> {
                paymentResponseResult = PaymentResponseResult.failure("Ungültige Eingabe");
                Log.d("Payment", "Ungültige Eingabe")
              }
              PaymentResultStatus.NO_CONNECTION -> {
                paymentResponseResult = PaymentResponseResult.failure("Keine Verbindung");
              }
              PaymentResultStatus.MAIL_NOT_SENT -> {
                paymentResponseResult = PaymentResponseResult.failure("Mail nicht gesendet");
              }
              PaymentResultStatus.SIGNATURE_TIME_OUT -> {
                paymentResponseResult = PaymentResponseResult.failure("Zeitüberschreitung");
              }
              PaymentResultStatus.APP_VERSION_TOO_LOW -> {
                paymentResponseResult = PaymentResponseResult.failure("App-Version zu niedrig");
              }
              PaymentResultStatus.LIB_VERSION_TOO_LOW -> {
                paymentResponseResult = PaymentResponseResult.failure("Lib-Version zu niedrig");
              }
            }
          } catch (e: ResponseHandlerException) {
            // A parse failure replaces any outcome with the generic "Vr-Payme aufruf
            // fehlgeschlagen" failure; the log line reads "Sync failed" whatever the request type.
            Log.d("Vr-Payme aufruf fehlgeschlagen", "Sync failed")
            paymentResponseResult = PaymentResponseResult.failure("Vr-Payme aufruf fehlgeschlagen");
            return
          }
        }

        // cancellation request
        if (requestCode == 36294) {
          try {
            val result: CancellationResult = ResponseHandler.parseCancellationResult(requestCode, resultCode, data)

            when (result.status) {
              CancellationResultStatus.SUCCESS -> {
                Log.d("Cancellation", "Cancellation successful")
                // A successful cancellation takes nothing from the library result: amounts are
                // zero, strings and the status text are empty, and only the message "Storno
                // erfolgreich" marks it.
                paymentResponseResult = PaymentResponseResult(
                  0,
                  0F,
                  "",
                  "",
                  "",
                  "",
                  "",
                  "",
                  "",
                  false,
                  "Storno erfolgreich",
                  true
                )
              }
              CancellationResultStatus.FAILURE -> {
                Log.d("Cancellation", "Cancellation failed")
                paymentResponseResult = PaymentResponseResult.failure("Storno fehlgeschlagen");
              };
              CancellationResultStatus.PROCESS_RUNNING -> paymentResponseResult = PaymentResponseResult.failure("Storno läuft noch")
              CancellationResultStatus.NOT_READY -> {
                Log.d("Cancellation", "Cancellation not ready")
                paymentResponseResult = PaymentResponseResult.failure("Storno nicht bereit");
              }
              CancellationResultStatus.INVALID_INPUT -> {
                Log.d("Cancellation", "Cancellation invalid input")
                paymentResponseResult = PaymentResponseResult.failure("Storno ungültige Eingabe");
              }
              CancellationResultStatus.NO_CONNECTION -> {
                Log.d("Cancellation", "Cancellation no connection")
                paymentResponseResult = PaymentResponseResult.failure("Storno keine Verbindung");
              }
              CancellationResultStatus.APP_VERSION_TOO_LOW -> {
                Log.d("Cancellation", "Cancellation app version too low")
                paymentResponseResult = PaymentResponseResult.failure("Storno App-Version zu niedrig");
              }
              CancellationResultStatus.LIB_VERSION_TOO_LOW -> {
                Log.d("Cancellation", "Cancellation lib version too low")
                paymentResponseResult = PaymentResponseResult.failure("Storno Lib-Version zu niedrig");
              }
            }

          } catch (e: ResponseHandlerException) {
            Log.d("Vr-Payme aufruf fehlgeschlagen", "Sync failed")
            paymentResponseResult = PaymentResponseResult.failure("Vr-Payme aufruf fehlgeschlagen");
            return
          }
        }

        // data clearing request
        if (requestCode == 36295) {
          try {
            val result: DataClearingResult = ResponseHandler.parseDataClearingResult(requestCode, resultCode, data)

            when (result.status) {
              DataClearingResultStatus.SUCCESS -> {
                Log.d("Cancellation", "Cancellation successful")
                // Keeps only the library's dataClearingReceipt, passed in the slot the payment
                // branch fills with customerReceipt, along with the status text and the message
                // "Dataclearing erfolgreich".
                paymentResponseResult = PaymentResponseResult(
                  0,
                  0F,
                  "",
                  "",
                  "",
                  "",
                  "",
                  result.dataClearingReceipt,
                  result.status.toString(),
                  false,
                  "Dataclearing erfolgreich",
                  true
                )
              }
              DataClearingResultStatus.FAILURE -> {
                Log.d("DataClearing", "DataClearing failed")
                paymentResponseResult = PaymentResponseResult.failure("DataClearing fehlgeschlagen");
              };
              DataClearingResultStatus.PROCESS_RUNNING -> paymentResponseResult = PaymentResponseResult.failure("DataClearing läuft noch")
              DataClearingResultStatus.NOT_READY -> {
                Log.d("DataClearing", "DataClearing not ready")
                paymentResponseResult = PaymentResponseResult.failure("DataClearing nicht bereit");
              }
              DataClearingResultStatus.NO_CONNECTION -> {
                Log.d("DataClearing", "DataClearing no connection")
                paymentResponseResult = PaymentResponseResult.failure("DataClearing keine Verbindung");
              }
              DataClearingResultStatus.APP_VERSION_TOO_LOW -> {
                Log.d("DataClearing", "DataClearing app version too low")
                paymentResponseResult = PaymentResponseResult.failure("DataClearing App-Version zu niedrig");
              }
              DataClearingResultStatus.LIB_VERSION_TOO_LOW -> {
                Log.d("DataClearing", "DataClearing lib version too low")
                paymentResponseResult = PaymentResponseResult.failure("DataClearing Lib-Version zu niedrig");
              }
            }

          } catch (e: ResponseHandlerException) {
            Log.d("Vr-Payme aufruf fehlgeschlagen", "Sync failed")
            paymentResponseResult = PaymentResponseResult.failure("Vr-Payme aufruf fehlgeschlagen");
            return
          }
        }

        // sync request
        if (requestCode == 36296) {
          try {
            // The first parse only serves as a check and its value is thrown away. If it throws,
            // the sync-specific "Sync fehlgeschlagen" failure is stored and the method returns
            // before the outer catch is reached. The outer catch therefore only sees an exception
            // thrown by the second parse below.
            try {
              ResponseHandler.parseSyncResult(requestCode, resultCode, data)
            } catch (e: ResponseHandlerException) {
              Log.d("Abgleich fehlgeschlagen", "Sync failed")
              paymentResponseResult = PaymentResponseResult.failure("Sync fehlgeschlagen");
              return
            }
            val result: SyncResult = ResponseHandler.parseSyncResult(requestCode, resultCode, data)

            // A successful sync can carry a payment, cancellation or data-clearing sub-result. The
            // three checks run in this order and each overwrites the one before, so if both
            // paymentResult and dataClearingResult are non-null the data-clearing record is
            // stored. If all three are null nothing is written and the earlier outcome, normally
            // the empty one from startSync, remains.
            when (result.status) {
              SyncResultStatus.SYNC_OPERATION_SUCCEEDED -> {
                // Copied into a local val so the null check smart-casts it and its properties can
                // be read without further checks.
                val paymentResult = result.paymentResult
                if (paymentResult != null) {
                  Log.d("Payment", "Payment successful")
                  paymentResponseResult = PaymentResponseResult(
                    paymentResult.amount,
                    paymentResult.tax,
                    paymentResult.identifier,
                    paymentResult.cardBrand,
                    paymentResult.cardType,
                    paymentResult.maskedPan,
                    paymentResult.userReference,
                    paymentResult.customerReceipt,
                    paymentResult.status.toString(),
                    false,
                    "",
                    true
                  )
                }
                if (result.cancellationResult != null) {
                  Log.d("Cancellation", "Cancellation successful")
                  // Only the presence of the cancellation sub-result is checked; its contents are
                  // never read, so this record equals the one built for request code 36294.
                  paymentResponseResult = PaymentResponseResult(
                    0,
                    0F,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    false,
                    "Storno erfolgreich",
                    true
                  )
                }
                if (result.dataClearingResult != null) {
                  Log.d("DataClearing", "DataClearing successful")
                  // Unlike the direct data-clearing branch, this record copies neither the receipt
                  // nor the status text, and its message is spelled "DataClearing erfolgreich".
                  paymentResponseResult = PaymentResponseResult(
                    0,
                    0F,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    false,
                    "DataClearing erfolgreich",
                    true
                  )
                }
              }
              SyncResultStatus.SYNC_OPERATION_FAILED -> {
                Log.d("Vr-Sync", "Sync failed")
                paymentResponseResult = PaymentResponseResult.failure("Sync fehlgeschlagen");
              };
              SyncResultStatus.PROCESS_RUNNING -> paymentResponseResult = PaymentResponseResult.failure("Sync läuft noch")
              SyncResultStatus.NOT_READY -> {
                Log.d("Vr-Sync", "Sync not ready")
                paymentResponseResult = PaymentResponseResult.failure("Sync nicht bereit");
              }
              SyncResultStatus.NO_CONNECTION -> {
                Log.d("Vr-Sync", "Sync no connection")
                paymentResponseResult = PaymentResponseResult.failure("Sync keine Verbindung");
              }
              SyncResultStatus.APP_VERSION_TOO_LOW -> {
                Log.d("Vr-Sync", "Sync app version too low")
                paymentResponseResult = PaymentResponseResult.failure("Sync App-Version zu niedrig");
              }
              SyncResultStatus.LIB_VERSION_TOO_LOW -> {
                Log.d("Vr-Sync", "Sync lib version too low")
                paymentResponseResult = PaymentResponseResult.failure("Sync Lib-Version zu niedrig");
              }
            }
          } catch (e: ResponseHandlerException) {
            // Stores the same generic failure as the other branches, for a
            // ResponseHandlerException thrown by the second parse.
            Log.d("Vr-Payme aufruf fehlgeschlagen", "Sync failed")
            paymentResponseResult = PaymentResponseResult.failure("Vr-Payme aufruf fehlgeschlagen");
            return
          }
        }
    }

    /**
     * Returns the latest stored outcome as JSON. If initValneRo has not run yet, reading the
     * lateinit property throws UninitializedPropertyAccessException.
     */
    fun getResponseResult(): String {
        // The JSON comes from PaymentResponseResult.toJsonString, so its shape is whatever that
        // class produces for the stored value.
        return paymentResponseResult.toJsonString();
    }

    /**
     * Runs the library's builder chain and reports only whether start() returned normally; the
     * outcome comes later through handleResponse. Any IllegalArgumentException from the chain is
     * reported as INVALID-API-KEY, whatever its cause. Exceptions of other types, such as
     * UninitializedPropertyAccessException before initValneRo, are not caught and reach the
     * caller.
     */
    private fun executePayment(amount: Int, tax: Float, tip:Int, cashier: String, email: String, userReference: String): String {
        try {
            // Read from the shared Constants.API_KEY when the request starts, so the key set by
            // the most recent initValneRo call on any instance is the one sent.
            val apiKey = Constants.API_KEY
            RequestBuilder.payment(apiKey, activity).amount(amount).tax(tax).tip(tip).cashier(cashier).email(email).userReference(userReference).start()
            return "OK";
        } catch (e: IllegalArgumentException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "IllegalArgumentException$message$stackTrace$cause$localizedMessage")
            return "INVALID-API-KEY"
        } catch (e: AppNotInstalledException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            return "APP-NOT-INSTALLED"
        } catch (e: RequestBuilderException) {
            e.printStackTrace()
            return "REQUEST-FAILED"
        }
    }

    /**
     * Same builder chain, parameters and error codes as executePayment, but started through
     * RequestBuilder.refund; exceptions of other types also reach the caller.
     */
    private fun executeRefund(amount: Int, tax: Float, tip: Int, cashier: String, email: String, userReference: String): String {
        try {
            val apiKey = Constants.API_KEY
            RequestBuilder.refund(apiKey, activity).amount(amount).tax(tax).tip(tip).cashier(cashier).email(email).userReference(userReference).start()
            return "OK";
        } catch (e: java.lang.IllegalArgumentException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            return "INVALID-API-KEY"
        } catch (e: AppNotInstalledException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            e.printStackTrace()
            return "APP-NOT-INSTALLED"
        } catch (e: RequestBuilderException) {
            e.printStackTrace()
            return "REQUEST-FAILED"
        }
    }

    /**
     * Sends only the amount and userReference, the latter as the identifier; tax, tip, cashier and
     * email are accepted but unused, so whatever identifies the transaction to cancel must be
     * passed as userReference. Error codes follow executePayment.
     */
    private fun executeCancellation(amount: Int, tax: Float, tip: Int, cashier: String, email: String, userReference: String): String {
        try {
            val apiKey = Constants.API_KEY
            RequestBuilder.cancellation(apiKey, activity)
              .amount(amount)
              .identifier(userReference)
              .start()
            return "OK";
        } catch (e: java.lang.IllegalArgumentException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            return "INVALID-API-KEY"
        } catch (e: AppNotInstalledException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            e.printStackTrace()
            return "APP-NOT-INSTALLED";
        } catch (e: RequestBuilderException) {
            e.printStackTrace()
            return "REQUEST-FAILED";
        }
    }

    /**
     * Starts a data-clearing request with just the key and Activity. Alone among the launchers it
     * ends with a catch of Exception, which turns anything else, including
     * UninitializedPropertyAccessException before initValneRo, into UNEXPECTED-ERROR instead of
     * throwing.
     */
    private fun executeDataClearing(amount: Int, tax: Float, tip: Int, cashier: String, email: String, userReference: String): String {
      try {
        val apiKey = Constants.API_KEY
        RequestBuilder.dataClearing(apiKey, activity)
          .start()
        return "OK"
      } catch (e: java.lang.IllegalArgumentException) {
        Log.e("ValneRo", "Invalid API Key", e)
        return "INVALID-API-KEY"
      } catch (e: AppNotInstalledException) {
            Log.e("ValneRo", "VR Payment App not installed", e)
            return "APP-NOT-INSTALLED"
      } catch (e: RequestBuilderException) {
            Log.e("ValneRo", "Request builder failed", e)
            return "REQUEST-FAILED"
      } catch (e: Exception) {
            Log.e("ValneRo", "Unexpected error in data clearing", e)
            return "UNEXPECTED-ERROR"
      }
    }

    /**
     * Starts a sync request with just the key and Activity and ignores every argument. Error codes
     * follow executePayment, and exceptions of other types reach the caller.
     */
    private fun executeSync(amount: Int, tax: Float, tip: Int, cashier: String, email: String, userReference: String): String {
        try {
            val apiKey = Constants.API_KEY
            RequestBuilder.sync(apiKey, activity)
                .start()
            return "OK";
        } catch (e: java.lang.IllegalArgumentException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            return "INVALID-API-KEY"
        } catch (e: AppNotInstalledException) {
            val message = e.message
            val stackTrace = e.stackTrace
            val cause = e.cause
            val localizedMessage = e.localizedMessage
            Log.d("", "AppNotInstalledException$message$stackTrace$cause$localizedMessage")
            e.printStackTrace()
            return "APP-NOT-INSTALLED";
        } catch (e: RequestBuilderException) {
            e.printStackTrace()
            return "REQUEST-FAILED";
        }
    }
}
