package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Worldline-WPI-Client.
 *
 * Transaktionen: Intent auf com.talnora.payment.action.PROCESS_TRANSACTION
 * (gestartet als Activity), das Ergebnis kommt ueber aktivitaetsErgebnis zurueck.
 *
 * Status: Messenger-Bindung an com.talnora.payment.action.PROCESS_INFORMATION
 * mit Zeitlimit; ohne passenden Service weicht die Abfrage auf eine Activity aus.
 * Antworten werden ueber die sessionId der laufenden Anfrage geprueft.
 *
 * Versioniert: gemeinsame Version mit der Payment-Solution
 * (com.talnora.payment.metadata.WPI_SUPPORTED_VERSIONS) aushandeln und an den
 * Request haengen.
 */
public class worldline_wpi23 {

	private static final String TAG = "WorldlineWPI23";
	private final Activity activity;

	private static final String ACTION_PROCESS_INFORMATION  = "com.talnora.payment.action.PROCESS_INFORMATION";
	private static final String ACTION_PROCESS_TRANSACTION  = "com.talnora.payment.action.PROCESS_TRANSACTION";

	private static final String EXTRA_SERVICE_TYPE          = "WPI_SERVICE_TYPE";
	private static final String EXTRA_REQUEST = "WPI_REQUEST";
	private static final String EXTRA_RESPONSE = "WPI_RESPONSE";
	private static final String EXTRA_VERSION               = "WPI_VERSION";
	private static final String EXTRA_SESSION_ID            = "WPI_SESSION_ID";

	private final String paymentSolutionPackage;

	/**
	 * Gemeinsame WPI-Version mit der verbundenen Payment-Solution
	 * (null = keine gemeinsame Version). Ausgehandelt im Konstruktor
	 * ueber Package-Manager und Metadaten der Solution.
	 */
	private final String negotiatedVersion;

	/**
	 * Versionen, die diese App unterstuetzt. Die Aushandlung nimmt den
	 * hoechsten Eintrag, den auch die Solution meldet (numerisch verglichen).
	 */
	static final List<String> CLIENT_SUPPORTED_VERSIONS =
			Arrays.asList("2.0", "2.1", "2.2", "2.3");

	/** Bevorzugte WPI-Version. */
	static final String WPI_VERSION_PREFERRED = "2.3";

	/**
	 * Metadatum der Payment-Solution-App: die von ihr unterstuetzten
	 * WPI-Versionen, kommagetrennt ("2.0, 2.1, 2.3").
	 */
	static final String META_SUPPORTED_VERSIONS =
			"com.talnora.payment.metadata.WPI_SUPPORTED_VERSIONS";


	// ===================================================================
	//  Dienstschluessel im WPI-Datenformat
	// ===================================================================
	private static final String SVC_PAYMENT = "WPI_SVC_PAYMENT";
	private static final String SVC_REFUND = "WPI_SVC_REFUND";
	private static final String SVC_CANCEL_PAYMENT = "WPI_SVC_CANCEL_PAYMENT";
	private static final String SVC_LAST_TRANSACTION = "WPI_SVC_LAST_TRANSACTION";

	// Lokale Fehlercodes des Plugins tragen den Praefix WPI_INFO_*.
	static final String ERR_NO_COMMON_VERSION = "WPI_INFO_NO_COMMON_VERSION";
	static final String ERR_INFO_SERVICE_DEAD = "WPI_INFO_SERVICE_DEAD";
	static final String ERR_INFO_TIMEOUT = "WPI_INFO_TIMEOUT";
	static final String ERR_INFO_ACTIVITY_CANCELLED = "WPI_INFO_ACTIVITY_CANCELLED";
	static final String ERR_NO_INFO_SERVICE = "WPI_INFO_NO_SERVICE";
	static final String ERR_NO_PAYMENT_SOLUTION = "WPI_INFO_NO_PAYMENT_SOLUTION";

	// ===================================================================
	//  Information-Bindung (GetLastTransaction)
	// ===================================================================
	/** Statusabfrage laeuft als Activity, Antwort kommt per aktivitaetsErgebnis */
	private boolean informationUeberActivity = false;

	private static final long INFO_TIMEOUT_MS = 15_000L;
	static final int WPI_MESSAGE_WHAT = 895349;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Generationszaehler: jede neue Generation macht ueberholte Verbindungen und Zeitlimits ungueltig. */
	private int infoGeneration = 0;
	private ServiceConnection infoConnection;
	private Messenger infoService;
	private Bundle infoRequestBundle;
	private Runnable infoTimeout;
	/** Bindungskontext (Applikationskontext: schuetzt vor Activity-Leaks) */
	private final Context bindContext;

	/** sessionId des laufenden Requests */
	private String currentSessionId = "";

	/**
	 * Ergebnis-Objekt (Serialisierung fuer setResponse/getResponse)
	 */
	private RootResponseWpi23 result;

	public worldline_wpi23(Activity mainActivity) {
		this.activity = mainActivity;
		this.bindContext = mainActivity == null ? null : mainActivity.getApplicationContext();
		this.paymentSolutionPackage = resolvePaymentSolutionPackage(mainActivity);
		this.negotiatedVersion = negotiateVersion(mainActivity, paymentSolutionPackage);
		Log.i(TAG, "Payment-Solution: " + paymentSolutionPackage
				+ " · WPI-Version ausgehandelt: " + negotiatedVersion
				+ " (gewuenscht " + WPI_VERSION_PREFERRED + ")");
		this.resetResultObject();
	}

	/**
	 * @return die gemeinsame WPI-Version mit der Payment-Solution,
	 *         null wenn keine gemeinsame existiert.
	 */
	public String getNegotiatedVersion() {
		return negotiatedVersion;
	}

	/**
	 * Ohne gemeinsame Version wird kein Request abgesetzt; das Ergebnis
	 * wird dann als Fehler gesetzt.
	 */
	private boolean versionUnbrauchbar() {
		if (negotiatedVersion != null) {
			return false;
		}
		Log.e(TAG, "Keine gemeinsame WPI-Version mit " + paymentSolutionPackage
				+ " — Anfrage wird nicht abgesetzt");
		setErrorResponse(ERR_NO_COMMON_VERSION);
		return true;
	}

	/**
	 * Startet ein neues Ergebnis-Objekt.
	 */
	private void resetResultObject() {
		this.result = new RootResponseWpi23();
	}

	/**
	 * Ueberholt jede bestehende Information-Anfrage (inkrementierter Generationszaehler),
	 * raeumt ihre Verbindung ab und startet ein frisches Ergebnis-Objekt.
	 */
	private void starteNeuenVorgang() {
		this.infoGeneration++;
		this.informationUeberActivity = false;
		this.unbindInformationService();
		this.resetResultObject();
	}

	/**
	 * Ermittelt die Payment-Solution, die die WPI-Transaktionsaktion
	 * bedient; null, wenn keine App im Geraet PROCESS_TRANSACTION
	 * beansprucht. Ohne Context gibt es nichts zu finden.
	 */
	static String resolvePaymentSolutionPackage(Context context) {
		if (context == null) {
			return null;
		}
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(ACTION_PROCESS_TRANSACTION);

			// Ohne MATCH_DEFAULT_ONLY; die Auswahl-Activity des Systems (bei mehreren Apps) zaehlt
			// nicht als Treffer.
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null
					&& ri.activityInfo.packageName != null
					&& !ri.activityInfo.name.contains("ResolverActivity")) {
				return ri.activityInfo.packageName;
			}

			// Fallback: unter allen beanspruchenden Apps die erste; bei mehreren nur warnen.
			List<ResolveInfo> candidates = pm.queryIntentActivities(intent, 0);
			if (!candidates.isEmpty() && candidates.get(0).activityInfo != null) {
				if (candidates.size() > 1) {
					Log.w(TAG, candidates.size()
							+ " Payment-Solutions bedienen " + ACTION_PROCESS_TRANSACTION
							+ " — nehme " + candidates.get(0).activityInfo.packageName);
				}
				return candidates.get(0).activityInfo.packageName;
			}
		} catch (Exception e) {
			Log.w(TAG, "Payment-Solution nicht aufloesbar", e);
		}
		return null;
	}

	/**
	 * WPI-Version aus den Metadaten der Solution-App lesen und mit
	 * {@link #CLIENT_SUPPORTED_VERSIONS} den hoechsten gemeinsamen
	 * Eintrag nehmen.
	 *
	 * Verhalten:
	 *   - keine Solution oder Metadatum fehlt → 2.3 annehmen.
	 *   - keine gemeinsame Version → null.
	 *   - Fehler bei der Aushandlung → 2.3.
	 */
	static String negotiateVersion(Context context, String solutionPackage) {
		if (context == null || solutionPackage == null) {
			return WPI_VERSION_PREFERRED;
		}
		try {
			PackageManager pm = context.getPackageManager();
			String supported = readSupportedVersions(pm, solutionPackage);
			if (supported == null) {
				Log.i(TAG, "Payment-Solution " + solutionPackage
						+ " meldet " + META_SUPPORTED_VERSIONS
						+ " nicht — bleibe bei " + WPI_VERSION_PREFERRED);
				return WPI_VERSION_PREFERRED;
			}
			Log.d(TAG, "Payment-Solution " + solutionPackage
					+ " meldet WPI-Versionen: " + supported);
			String version = highestSupported(supported);
			if (version == null) {
				Log.e(TAG, "Keine gemeinsame WPI-Version mit " + solutionPackage
						+ " (Terminal: " + supported
						+ ", App: " + CLIENT_SUPPORTED_VERSIONS + ")");
			}
			return version;
		} catch (Exception e) {
			Log.w(TAG, "Versions-Aushandlung fehlgeschlagen, nutze "
					+ WPI_VERSION_PREFERRED, e);
			return WPI_VERSION_PREFERRED;
		}
	}

	/**
	 * Liest die Versionsliste aus dem Metadatum der Solution-App
	 * (null, wenn es fehlt oder leer ist). Toleriert String-, Float-
	 * und Integer-Werte.
	 */
	private static String readSupportedVersions(PackageManager pm, String solutionPackage) {
		try {
			ApplicationInfo ai = pm.getApplicationInfo(
					solutionPackage, PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				return null;
			}
			Object value = ai.metaData.getString(META_SUPPORTED_VERSIONS);
			if (value == null) {
				float f = ai.metaData.getFloat(META_SUPPORTED_VERSIONS, Float.NaN);
				if (!Float.isNaN(f)) {
					value = String.valueOf(f);
				} else {
					int i = ai.metaData.getInt(
							META_SUPPORTED_VERSIONS, Integer.MIN_VALUE);
					if (i != Integer.MIN_VALUE) {
						value = i + ".0";
					}
				}
			}
			if (value == null) {
				return null;
			}
			String supported = value.toString().trim();
			return supported.isEmpty() ? null : supported;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hoechster Eintrag der kommagetrennten Terminal-Liste, den auch
	 * {@link #CLIENT_SUPPORTED_VERSIONS} kennt; null bei leerer
	 * Schnittmenge.
	 */
	static String highestSupported(String terminalList) {
		String best = null;
		for (String raw : terminalList.split(",")) {
			String candidate = raw.trim();
			if (!CLIENT_SUPPORTED_VERSIONS.contains(candidate)) {
				continue;
			}
			if (best == null || compareVersions(candidate, best) > 0) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Numerischer Versionsvergleich ("2.10" ist groesser als "2.9");
	 * rohes String-Vergleichen kennt diesen Fall nicht.
	 */
	static int compareVersions(String a, String b) {
		String[] aParts = a.split("\\.");
		String[] bParts = b.split("\\.");
		int aMajor = parseIntSafe(aParts.length > 0 ? aParts[0] : "0");
		int bMajor = parseIntSafe(bParts.length > 0 ? bParts[0] : "0");
		if (aMajor != bMajor) {
			return Integer.compare(aMajor, bMajor);
		}
		int aMinor = parseIntSafe(aParts.length > 1 ? aParts[1] : "0");
		int bMinor = parseIntSafe(bParts.length > 1 ? bParts[1] : "0");
		return Integer.compare(aMinor, bMinor);
	}

	private static int parseIntSafe(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void Purchase(long amount, String currency, String sessionId) {
		starteNeuenVorgang();
		SaleTransactionWpi23 payment = new SaleTransactionWpi23(amount, currency, sanitizeReference(sessionId));
		Log.d(TAG, "Purchase: amount=" + amount + ", currency=" + currency + ", sessionId=" + sessionId);
		// Keine Anfrage ohne gemeinsame Version
		if (versionUnbrauchbar()) {
			return;
		}
		String requestJson = new Gson().toJson(payment);
		startTransactionIntent(requestJson, SVC_PAYMENT, sessionId);
	}

	public void Reversal(String paymentSolutionRef, String reference, String sessionId) {
		starteNeuenVorgang();
		ReversalTransactionWpi23 payment = new ReversalTransactionWpi23(paymentSolutionRef, sanitizeReference(reference));
		Log.d(TAG, "Reversal: paymentSolutionRef=" + paymentSolutionRef + ", reference=" + reference + ", sessionId=" + sessionId);
		if (versionUnbrauchbar()) {
			return;
		}
		String requestJson = new Gson().toJson(payment);
		startTransactionIntent(requestJson, SVC_CANCEL_PAYMENT, sessionId);
	}

	public void Refund(long amount, String currency, String paymentSolutionRef, String sessionId) {
		starteNeuenVorgang();
		RefundTransactionWpi23 payment = new RefundTransactionWpi23(amount, currency, paymentSolutionRef, sanitizeReference(sessionId));
		Log.d(TAG, "Refund: amount=" + amount + ", currency=" + currency
				+ ", paymentSolutionRef=" + paymentSolutionRef + ", sessionId=" + sessionId);
		if (versionUnbrauchbar()) {
			return;
		}
		String requestJson = new Gson().toJson(payment);
		startTransactionIntent(requestJson, SVC_REFUND, sessionId);
	}

	// ===================================================================
	//  Transaktionen als Activity (PROCESS_TRANSACTION)
	// ===================================================================
	/**
	 * Startet die Transaktion als Activity; die Antwort kommt ueber
	 * aktivitaetsErgebnis zurueck.
	 *
	 * @param requestJson JSON-String des Requests
	 * @param serviceType Dienstschluessel (SVC_*)
	 * @param sessionId Session-ID der Anfrage
	 */
	private void startTransactionIntent(String requestJson, String serviceType, String sessionId) {
		this.currentSessionId = sessionId;
		Log.d(TAG, "startTransactionIntent: serviceType=" + serviceType + ", version=" + this.negotiatedVersion);
		Log.d(TAG, "Request-JSON: " + requestJson);
		Intent i = new Intent(ACTION_PROCESS_TRANSACTION);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra(EXTRA_SERVICE_TYPE, serviceType);
		i.putExtra(EXTRA_REQUEST, requestJson);
		i.putExtra(EXTRA_VERSION, this.negotiatedVersion);
		i.putExtra(EXTRA_SESSION_ID, sessionId);
		try {
			this.activity.startActivityForResult(i, X3000CcPlugin.PICK_WPI_RESULT_CODE);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Keine App bedient " + ACTION_PROCESS_TRANSACTION, e);
			setErrorResponse(ERR_NO_PAYMENT_SOLUTION);
		}
	}

	// ===================================================================
	//  Statusabfrage (PROCESS_INFORMATION)
	// ===================================================================
	public void GetLastTransaction(String sessionId) {
		starteNeuenVorgang();
		this.currentSessionId = sessionId;
		Log.d(TAG, "GetLastTransaction: sessionId=" + sessionId);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_SERVICE_TYPE, SVC_LAST_TRANSACTION);
		bundle.putString(EXTRA_VERSION, this.negotiatedVersion);
		bundle.putString(EXTRA_SESSION_ID, sessionId);
		if (versionUnbrauchbar()) {
			return;
		}
		startInformationRequest(bundle);
	}

	/**
	 * Bindet den Information-Service und schickt die Anfrage per Messenger;
	 * ohne Service geht die Anfrage als Activity raus.
	 */
	private void startInformationRequest(Bundle requestBundle) {
		unbindInformationService();
		final int generation = ++infoGeneration;
		this.infoRequestBundle = requestBundle;
		final ComponentName service = informationService();
		if (service == null) {
			Log.w(TAG, "Kein Messenger-Service fuer " + ACTION_PROCESS_INFORMATION
					+ " — weiche auf den Activity-Weg aus");
			startInformationViaActivity(requestBundle);
			return;
		}
		Intent intent = new Intent(ACTION_PROCESS_INFORMATION);
		intent.setComponent(service);
		intent.putExtras(requestBundle);
		infoConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName connectedName, IBinder binder) {
				if (generation != infoGeneration) {
					Log.d(TAG, "onServiceConnected einer ueberholten Anfrage — ignoriert");
					return;
				}
				Log.d(TAG, "Information-Service verbunden: " + connectedName);
				infoService = new Messenger(binder);
				sendInformationMessage(generation);
			}

			@Override
			public void onServiceDisconnected(ComponentName disconnectedName) {
				beendeAnfrage(generation, "Information-Service getrennt: " + disconnectedName);
			}

			@Override
			public void onBindingDied(ComponentName deadName) {
				beendeAnfrage(generation, "Bindung gestorben: " + deadName);
			}

			@Override
			public void onNullBinding(ComponentName nullName) {
				beendeAnfrage(generation, "Dienst lieferte keinen Binder: " + nullName);
			}
		};
		boolean bound;
		try {
			bound = bindContext.bindService(intent, infoConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e(TAG, "bindService fehlgeschlagen", e);
			bound = false;
		}
		if (!bound) {
			Log.e(TAG, "bindService lieferte false fuer " + service);
			try {
				bindContext.unbindService(infoConnection);
			} catch (IllegalArgumentException e) {
				// Bindung war nicht registriert
			}
			infoConnection = null;
			setErrorResponse(ERR_NO_INFO_SERVICE);
			return;
		}
		armInfoTimeout(generation);
	}

	/** Statusabfrage als Activity; die Antwort kommt per aktivitaetsErgebnis */
	private void startInformationViaActivity(Bundle requestBundle) {
		informationUeberActivity = true;
		Intent intent = new Intent(ACTION_PROCESS_INFORMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(requestBundle);
		try {
			activity.startActivityForResult(intent, X3000CcPlugin.PICK_WPI_RESULT_CODE);
		} catch (Exception e) {
			Log.e(TAG, "Activity-Fallback fuer die Statusabfrage fehlgeschlagen", e);
			informationUeberActivity = false;
			setErrorResponse(ERR_NO_INFO_SERVICE);
		}
	}

	/**
	 * Ergebnis-Empfang fuer Transaktionen und die Statusabfrage per Activity.
	 *
	 * @param resultCode Ergebnis-Code der Activity
	 * @param dataString EXTRA_RESPONSE-Extra aus dem Activity-Ergebnis
	 * @param sessionId Session-ID aus dem Ergebnis-Intent zur Plausibilitaetspruefung
	 * @return true wenn ein brauchbares EXTRA_RESPONSE-Ergebnis geliefert wurde
	 */
	public boolean aktivitaetsErgebnis(int resultCode, String dataString, String sessionId) {
		if (!isExpectedSession(sessionId)) {
			Log.w(TAG, "Activity-Result mit fremder sessionId verworfen: " + sessionId);
			return false;
		}
		// Lesen und in einem Zug zuruecksetzen
		boolean ueberStatusabfrage = this.informationUeberActivity;
		this.informationUeberActivity = false;

		if (resultCode == Activity.RESULT_CANCELED) {
			setErrorResponse(ueberStatusabfrage ? ERR_INFO_ACTIVITY_CANCELLED
					: "WPI_ERR_COND_USER_CANCEL");
			return false;
		} else if (dataString != null && !dataString.trim().isEmpty()) {
			setResponse(dataString);
			return true;
		} else {
			setErrorResponse("NO_EXTRA");
			return false;
		}
	}

	// ===================================================================
	//  Statusabfrage per Bindung (PROCESS_INFORMATION, Messenger-IPC)
	// ===================================================================
	/**
	 * Welcher Service PROCESS_INFORMATION bedient: bevorzugt der der
	 * Payment-Solution, sonst der erste verfuegbare Anbieter.
	 */
	private ComponentName informationService() {
		if (bindContext == null) {
			return null;
		}
		try {
			PackageManager pm = bindContext.getPackageManager();
			ComponentName fallback = null;
			for (ResolveInfo ri : pm.queryIntentServices(new Intent(ACTION_PROCESS_INFORMATION), 0)) {
				if (ri.serviceInfo == null) {
					continue;
				}
				ComponentName candidate = new ComponentName(
						ri.serviceInfo.packageName, ri.serviceInfo.name);
				if (ri.serviceInfo.packageName.equals(paymentSolutionPackage)) {
					return candidate;
				}
				if (fallback == null) {
					fallback = candidate;
				}
			}
			if (fallback != null) {
				Log.w(TAG, "Kein Information-Service in " + paymentSolutionPackage
						+ " — weiche auf " + fallback.getPackageName() + " aus");
			}
			return fallback;
		} catch (Exception e) {
			Log.e(TAG, "queryIntentServices fehlgeschlagen", e);
			return null;
		}
	}

	/** Sendet die Anfrage, sobald der Service gebunden ist */
	private void sendInformationMessage(int generation) {
		if (infoService == null || infoRequestBundle == null) {
			setErrorResponse(ERR_INFO_SERVICE_DEAD);
			unbindInformationService();
			return;
		}
		Message msg = Message.obtain(null, WPI_MESSAGE_WHAT, infoRequestBundle);
		msg.replyTo = new Messenger(newInfoResponseHandler(generation));
		try {
			infoService.send(msg);
			Log.d(TAG, "Information-Request gesendet (what=" + WPI_MESSAGE_WHAT + ")");
		} catch (DeadObjectException e) {
			Log.e(TAG, "Information-Service ist tot", e);
			setErrorResponse(ERR_INFO_SERVICE_DEAD);
			unbindInformationService();
		} catch (RemoteException | RuntimeException e) {
			Log.e(TAG, "Senden an den Information-Service fehlgeschlagen", e);
			setErrorResponse(ERR_INFO_SERVICE_DEAD);
			unbindInformationService();
		}
	}

	/** Antwort-Handler (Main-Thread), prueft what, Generation und sessionId */
	private Handler newInfoResponseHandler(int generation) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != WPI_MESSAGE_WHAT) {
					Log.w(TAG, "Unerwartete Message-ID " + msg.what + " — ignoriert");
					return;
				}
				if (generation != infoGeneration) {
					Log.w(TAG, "Verspaetete Information-Antwort (Generation "
							+ generation + " statt " + infoGeneration + ") — verworfen");
					return;
				}
				cancelInfoTimeout();
				Bundle resultBundle = (msg.obj instanceof Bundle) ? (Bundle) msg.obj : null;
				String responseSessionId = (resultBundle == null) ? null
						: resultBundle.getString(EXTRA_SESSION_ID);
				// Antwort zu einer fremden Session: verwerfen und das Zeitlimit neu setzen
				if (!isExpectedSession(responseSessionId)) {
					Log.w(TAG, "Information-Antwort mit fremder sessionId verworfen: "
							+ responseSessionId);
					armInfoTimeout(generation);
					return;
				}
				String dataString = (resultBundle == null) ? null : resultBundle.getString(EXTRA_RESPONSE);
				if (dataString != null && !dataString.trim().isEmpty()) {
					Log.d(TAG, "Information-Antwort: " + dataString);
					setResponse(dataString);
				} else {
					Log.i(TAG, "Information-Antwort ohne WPI_RESPONSE — Session unbekannt");
					setErrorResponse("NO_EXTRA");
				}
				unbindInformationService();
			}
		};
	}

	/**
	 * Abbruch der Anfrage bei Verbindungsverlust. Eine schon eingetroffene
	 * Antwort bleibt erhalten.
	 */
	private void beendeAnfrage(int generation, String grund) {
		if (generation != infoGeneration) {
			return;
		}
		Log.w(TAG, grund);
		infoService = null;
		if (!result.isAvailable()) {
			setErrorResponse(ERR_INFO_SERVICE_DEAD);
		}
		// Generation ueberholen: spaetere Antworten und der Timeout werden ignoriert
		infoGeneration++;
		unbindInformationService();
	}

	/** Zeitlimit fuer die Anfrage der angegebenen Generation */
	private void armInfoTimeout(int generation) {
		cancelInfoTimeout();
		infoTimeout = new Runnable() {
			@Override
			public void run() {
				if (generation != infoGeneration || result.isAvailable()) {
					return;
				}
				Log.e(TAG, "Information-Request lief in den Timeout (" + INFO_TIMEOUT_MS + " ms)");
				setErrorResponse(ERR_INFO_TIMEOUT);
				// Spaetere Antworten werden ignoriert
				infoGeneration++;
				unbindInformationService();
			}
		};
		mainHandler.postDelayed(infoTimeout, INFO_TIMEOUT_MS);
	}

	private void cancelInfoTimeout() {
		if (infoTimeout != null) {
			mainHandler.removeCallbacks(infoTimeout);
			infoTimeout = null;
		}
	}

	/** Bindung loesen und Zeitlimit abbrechen */
	private void unbindInformationService() {
		cancelInfoTimeout();
		if (infoConnection != null) {
			try {
				bindContext.unbindService(infoConnection);
			} catch (IllegalArgumentException e) {
				// Bindung war nicht (mehr) registriert
			} catch (Exception e) {
				Log.w(TAG, "unbindService fehlgeschlagen", e);
			}
			infoConnection = null;
		}
		infoService = null;
		infoRequestBundle = null;
	}

	/**
	 * Ueberholt jede laufende Information-Anfrage (Generation++ vor dem unbind)
	 * und raeumt die Verbindung auf.
	 */
	public void Release() {
		boolean lief = (infoConnection != null || informationUeberActivity)
				&& !result.isAvailable();
		informationUeberActivity = false;
		infoGeneration++;
		if (lief) {
			Log.w(TAG, "Release() bei offener Information-Anfrage"
					+ " — schliesse mit " + ERR_INFO_SERVICE_DEAD + " ab");
			setErrorResponse(ERR_INFO_SERVICE_DEAD);
		}
		unbindInformationService();
	}

	public String getResponse() {
		return new Gson().toJson(this.result);
	}

	/**
	 * Uebernimmt die Antwort als Ergebnis-Objekt; ist das JSON nicht lesbar,
	 * wird WPI_INFO_BAD_JSON als Fehler gesetzt. Das rohe JSON bleibt in jedem Fall erhalten.
	 */
	public void setResponse(String response) {
		try {
			RootResponseWpi23 parsed =
					new Gson().fromJson(response, RootResponseWpi23.class);
			if (parsed != null) {
				this.result = parsed;
			}
		} catch (Exception e) {
			Log.e(TAG, "WPI_RESPONSE nicht lesbar", e);
			this.result.setErrorCondition("WPI_INFO_BAD_JSON");
			this.result.setErrorMessage("WPI_INFO_BAD_JSON");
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

	/**
	 * Prueft, ob eine Antwort zur laufenden Anfrage gehoert. Fehlt die sessionId
	 * auf einer der beiden Seiten, gilt die Antwort als passend.
	 *
	 * @param responseSessionId sessionId aus der Terminal-Antwort
	 * @return true, wenn die sessionIds (normiert) uebereinstimmen oder eine fehlt
	 */
	public boolean isExpectedSession(String responseSessionId) {
		final String response = normalizeId(responseSessionId);
		if (response.isEmpty()) {
			return true;
		}
		final String expected = normalizeId(this.currentSessionId);
		if (expected.isEmpty()) {
			return true;
		}
		return expected.equals(response);
	}

	private static String normalizeId(String id) {
		if (id == null) {
			return "";
		}
		return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Normiert das Reference-Feld: alles ausser A-Z, a-z und 0-9
	 * ersatzlos streichen.
	 */
	private static String sanitizeReference(String reference) {
		if (reference == null) {
			return "";
		}
		return reference.replaceAll("[^A-Za-z0-9]", "");
	}

}
