package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

/**
 * Klassischer Worldline-WPI-Client.
 *
 * Jede Anfrage (Zahlung, Storno, Gutschrift, letzte Transaktion) geht als Intent auf
 * com.talnora.payment.action.PROCESS_TRANSACTION an die Payment-Solution (gestartet als Activity
 * mit Request-Code 100). Das Ergebnis reicht X3000CcPlugin.onActivityResult ueber setResponse bzw.
 * setErrorResponse herein; getResponse liefert es als JSON.
 */
public class worldline {

	private static final String TAG = "WorldlineWPI";
	private final Activity activity;

	private static final String ACTION_PROCESS_TRANSACTION = "com.talnora.payment.action.PROCESS_TRANSACTION";

	private static final String EXTRA_SERVICE_TYPE = "WPI_SERVICE_TYPE";
	private static final String EXTRA_REQUEST = "WPI_REQUEST";
	private static final String EXTRA_VERSION = "WPI_VERSION";
	private static final String EXTRA_SESSION_ID = "WPI_SESSION_ID";

	/** WPI-Version des klassischen Clients. */
	static final String WPI_VERSION = "2.0";

	private static final String SVC_PAYMENT = "WPI_SVC_PAYMENT";
	private static final String SVC_REFUND = "WPI_SVC_REFUND";
	private static final String SVC_CANCEL_PAYMENT = "WPI_SVC_CANCEL_PAYMENT";
	private static final String SVC_LAST_TRANSACTION = "WPI_SVC_LAST_TRANSACTION";

	/**
	 * Ergebnis-Objekt (Serialisierung fuer setResponse/getResponse)
	 */
	private RootResponse result;

	public worldline(Activity mainActivity) {
		this.activity = mainActivity;
		this.resetResultObject();
	}

	/**
	 * Startet ein leeres Ergebnis-Objekt: nicht verfuegbar, bis die Antwort eintrifft.
	 */
	private void resetResultObject() {
		this.result = new RootResponse(null, null, 0, null, null, null, null, null, null, null, null, null);
	}

	public void Purchase(long amount, String currency, String sessionId) {
		SaleTransaction payment = new SaleTransaction(amount, currency, sessionId);
		Log.d(TAG, "Purchase: amount=" + amount + ", currency=" + currency + ", sessionId=" + sessionId);
		startTransactionIntent(new Gson().toJson(payment), SVC_PAYMENT, sessionId);
	}

	public void Reversal(String paymentSolutionRef, String reference, String sessionId) {
		ReversalTransaction payment = new ReversalTransaction(paymentSolutionRef, reference);
		Log.d(TAG, "Reversal: paymentSolutionRef=" + paymentSolutionRef + ", reference=" + reference
				+ ", sessionId=" + sessionId);
		startTransactionIntent(new Gson().toJson(payment), SVC_CANCEL_PAYMENT, sessionId);
	}

	public void Refund(long amount, String currency, String paymentSolutionRef, String sessionId) {
		RefundTransaction payment = new RefundTransaction(amount, currency, paymentSolutionRef, sessionId);
		Log.d(TAG, "Refund: amount=" + amount + ", currency=" + currency
				+ ", paymentSolutionRef=" + paymentSolutionRef + ", sessionId=" + sessionId);
		startTransactionIntent(new Gson().toJson(payment), SVC_REFUND, sessionId);
	}

	/**
	 * Die letzte Transaktion fragt der klassische Client ebenfalls per Activity ab, ohne
	 * Request-JSON.
	 */
	public void GetLastTransaction(String sessionId) {
		Log.d(TAG, "GetLastTransaction: sessionId=" + sessionId);
		startTransactionIntent(null, SVC_LAST_TRANSACTION, sessionId);
	}

	/**
	 * Startet die Anfrage als Activity; die Antwort kommt ueber X3000CcPlugin.onActivityResult
	 * (Request-Code 100) zurueck.
	 *
	 * @param requestJson JSON-String des Requests (null: keiner)
	 * @param serviceType Dienstschluessel (SVC_*)
	 * @param sessionId Session-ID der Anfrage
	 */
	private void startTransactionIntent(String requestJson, String serviceType, String sessionId) {
		this.resetResultObject();
		Log.d(TAG, "startTransactionIntent: serviceType=" + serviceType + ", request=" + requestJson);
		Intent i = new Intent(ACTION_PROCESS_TRANSACTION);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra(EXTRA_SERVICE_TYPE, serviceType);
		if (requestJson != null) {
			i.putExtra(EXTRA_REQUEST, requestJson);
		}
		i.putExtra(EXTRA_VERSION, WPI_VERSION);
		i.putExtra(EXTRA_SESSION_ID, sessionId);
		try {
			this.activity.startActivityForResult(i, X3000CcPlugin.PICK_WPI_RESULT_CODE);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Keine App bedient " + ACTION_PROCESS_TRANSACTION, e);
			setErrorResponse("No payment solution");
		}
	}

	public String getResponse() {
		return new Gson().toJson(this.result);
	}

	/**
	 * Uebernimmt die Antwort als Ergebnis-Objekt; ist das JSON nicht lesbar, wird der Fehler
	 * gesetzt. Das rohe JSON bleibt in jedem Fall erhalten.
	 */
	public void setResponse(String response) {
		try {
			RootResponse parsed = new Gson().fromJson(response, RootResponse.class);
			if (parsed != null) {
				this.result = parsed;
			}
		} catch (Exception e) {
			Log.e(TAG, "WPI_RESPONSE nicht lesbar", e);
			this.result.setErrorCondition("WPI_RESPONSE_BAD_JSON");
			this.result.setErrorMessage("WPI_RESPONSE_BAD_JSON");
			this.result.setError(true);
		}
		this.result.setResponse(response);
		this.result.setAvailable(true);
	}

	public void setErrorResponse(String errorMessage) {
		this.result.setAvailable(true);
		this.result.setError(true);
		this.result.setErrorMessage(errorMessage);
		this.result.setErrorCondition(errorMessage);
	}
}
