/*
 * Wraps a bound Android service in an external payment app behind a polling-style API. A caller
 * binds with bindService or bindServiceAsync, sends requests with registerV2, doTransV2, getState
 * or getDetail, which return at once, and later reads results through the getters. Binding goes
 * through the application context of a weakly held Activity, and the mock and debug flags choose
 * which package and service component are used, with mock taking precedence. Service callbacks
 * arrive on Binder threads and write into atomic fields and two per-transaction maps. The getters
 * prefer the entry keyed by the id asked for last over the shared latest value.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.nexgo.smartconnect.ISmartconnectService;
import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionRegisterListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;
import cn.nexgo.smartconnect.model.ClientInfoEntity;
import cn.nexgo.smartconnect.model.InquireResultEntity;
import cn.nexgo.smartconnect.model.ReceiptType;
import cn.nexgo.smartconnect.model.RegisterEntity;
import cn.nexgo.smartconnect.model.RegisterResultEntity;
import cn.nexgo.smartconnect.model.RegisterResultV2Entity;
import cn.nexgo.smartconnect.model.TransactionRequestRedirectInfoEntity;
import cn.nexgo.smartconnect.model.TransactionRequestV2Entity;
import cn.nexgo.smartconnect.model.TransactionResultEntity;
import cn.nexgo.smartconnect.model.UserContactEntity;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// gptom_impl - GP TOM implementation
public class gptom_impl {

    private static final String LOGGER_TAG = "GPTomImpl";
    private static final String LOGGER_TAG_REQUEST = "GPTom_REQUEST";
    private static final String LOGGER_TAG_RESPONSE = "GPTom_RESPONSE";

    /**
     * The production, dev and mock package names are chosen by isMock and isDebug. Production and
     * dev use the same service class name; the mock has its own.
     */
    private static final String TOM_PACKAGE_NAME = "com.globalpayments.atom";
    private static final String TOM_PACKAGE_DEV_NAME = "com.globalpayments.atom.dev";
    private static final String TOM_SERVICE_NAME = "com.globalpayments.atom.data.external.api.NexgoAPIService";
    private static final String MOCK_PACKAGE_NAME = "com.mockgptom.atom.dev";
    private static final String MOCK_SERVICE_NAME = "com.mockgptom.atom.dev.MockNexgoService";

    /**
     * Last type accepted by doTransV2. It keeps its value between calls and is assigned as soon as
     * trnxType passes the switch, even if the request later fails validation.
     */
    private TransactionType transType = TransactionType.SALE;
    /**
     * Held weakly so a destroyed Activity can be collected. Each method that needs a Context reads
     * it again and treats null as an error or skips that step.
     */
    private volatile WeakReference<Activity> _activityRef;
    /**
     * Set in onServiceConnected, and cleared on disconnect, on unbind or on a RemoteException in
     * getState. It is volatile because callback threads and caller threads both read it.
     */
    private volatile ISmartconnectService iSmartconnectService;
    /**
     * The current ServiceConnection. It is stored only after the system accepted the bind, so
     * unbindService has a connection to release.
     */
    private MyConnection connection;
    private final AtomicReference<String> transactionId = new AtomicReference<>("");
    /**
     * Latest inquire payload as JSON. getTransactionResult falls back to it when no
     * per-transaction entry matches.
     */
    private final AtomicReference<String> transactionResult = new AtomicReference<>("");
    /**
     * Shared completion flag. doTransV2, getDetail and registerV2 clear it; the inquire and
     * register callbacks set it on any outcome. It therefore does not say which request finished.
     */
    private final AtomicBoolean resultAvailable = new AtomicBoolean(false);
    private final AtomicBoolean isConnected = new AtomicBoolean(false); // must call bindService() first
    private final AtomicReference<String> stateResult = new AtomicReference<>("");
    /**
     * Id of the most recent getState call, used by getStateResult as the key into
     * stateResultsByTransaction. The field below does the same for getDetail.
     */
    private final AtomicReference<String> lastStateRequestTransactionId = new AtomicReference<>("");
    private final AtomicReference<String> lastInquireRequestTransactionId = new AtomicReference<>("");
    /**
     * Replies are keyed by the transaction id found in their own JSON. A late reply for an older
     * id then fills its own entry instead of replacing the entry for the id asked last.
     * trimResultMap keeps the size bounded.
     */
    private final ConcurrentHashMap<String, String> stateResultsByTransaction = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> inquireResultsByTransaction = new ConcurrentHashMap<>();
    /**
     * setDebug and setMock only ever set these to true. When both are set, mock wins in every
     * package and intent choice.
     */
    private volatile boolean isDebug = false;
    private volatile boolean isMock = false;
    /**
     * Stays null if the logger could not be created; logInfo and logError then write nothing to
     * file.
     */
    private MyLogger fileLogger;
    /**
     * Handler on the main looper, which runs the async bind timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards pendingBindCallback so that a bind outcome and the timeout cannot both claim the same
     * callback.
     */
    private final Object bindLock = new Object();
    /**
     * The callback of the async bind in flight. While it is non-null, further async binds are
     * refused.
     */
    private volatile BindCallback pendingBindCallback;

    // Minimum GP TOM version (major, minor, patch) for which refund is allowed.
    private static final int[] REFUND_MIN_VERSION = {1, 75, 4};
    /**
     * Matches major.minor, with an optional .patch, at the start of the version name and ignores
     * any suffix. "1.75.4-rc" reads as 1, 75, 4, and "1.80" reads as 1, 80 with the patch missing.
     */
    private static final Pattern VERSION_PREFIX = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
    // Returned by doTransV2 when the installed GP TOM version predates REFUND_MIN_VERSION.
    private static final String REFUND_VERSION_UNSUPPORTED = "GPTOM_REFUND_VERSION_UNSUPPORTED";

    // Async bind timeout
    private static final long BIND_TIMEOUT_MS = 10_000;

    /**
     * Creates a new GP TOM implementation with Activity reference.
     * WeakReference prevents memory leaks when Activity is recreated.
     * Service connection persists across Activity recreation.
     *
     * @param activity The Activity to hold weak reference to
     */
    public gptom_impl(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }
        this._activityRef = new WeakReference<>(activity);

        // Initialize file logger with application context
        try {
            // The application context outlives the Activity, so the logger keeps working after the
            // Activity is recreated. A failure here is only logged to logcat and leaves fileLogger
            // null.
            this.fileLogger = new MyLogger(activity.getApplicationContext());
            this.fileLogger.logInfo("GP TOM implementation initialized");
        } catch (Exception e) {
            Log.e(LOGGER_TAG, "Failed to initialize file logger", e);
        }
    }

    /**
     * Checks if the GP TOM implementation holds the given Activity reference.
     *
     * @param activity The Activity to check
     * @return true if this implementation holds a reference to the given Activity
     */
    public boolean hasActivity(Activity activity) {
        // Compares by identity. Once the referent has been collected, get() returns null, so a
        // null argument also yields true.
        return this._activityRef.get() == activity;
    }

    /**
     * Updates the Activity reference after Activity recreation.
     * Does NOT reconnect service - connection persists across Activity recreation.
     *
     * @param activity New Activity instance
     * @throws IllegalArgumentException if activity is null
     */
    public void updateActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }
        // Only the weak reference changes. The binding was made on the application context, so the
        // connection, the mode flags and the stored results stay as they are.
        this._activityRef = new WeakReference<>(activity);
        logInfo("Activity reference updated (service connection preserved)");
    }

    /**
     * Checks if service is currently connected.
     * This status persists across Activity recreation when using updateActivity().
     *
     * @return true if service is connected
     */
    public boolean isServiceConnected() {
        // Both must hold. onServiceDisconnected, unbindService and the RemoteException path in
        // getState clear the two together, and the request methods guard on the same pair.
        return isConnected.get() && iSmartconnectService != null;
    }

    /**
     * bindServiceAsync reports through one of these methods. onBound runs on the caller thread
     * when the service is already connected, or on the main thread from onServiceConnected.
     * onError runs on the caller thread or on the main thread when the timeout fires.
     */
    public interface BindCallback {
        void onBound();
        void onError(String message);
    }

    private void notifyBindSuccess() {
        BindCallback cb;
        // Takes and clears the slot under the lock, then calls the callback outside it. Whichever
        // of connection, refusal or timeout arrives first fires the callback; later ones find null
        // and do nothing.
        synchronized (bindLock) {
            cb = pendingBindCallback;
            pendingBindCallback = null;
        }
        if (cb != null) cb.onBound();
    }

    private void notifyBindError(String message) {
        BindCallback cb;
        // Same take-and-clear as notifyBindSuccess. It is used for a refused bind and for the
        // timeout.
        synchronized (bindLock) {
            cb = pendingBindCallback;
            pendingBindCallback = null;
        }
        if (cb != null) cb.onError(message);
    }

    // Releases the pending slot if it still belongs to the given callback.
    private void clearPendingBindCallback(BindCallback callback) {
        // The identity check stops a failing call from removing a callback that a later
        // bindServiceAsync call has claimed since then.
        synchronized (bindLock) {
            if (pendingBindCallback == callback) {
                pendingBindCallback = null;
            }
        }
    }

    /**
     * Async bind to the GP TOM service.
     * Callback is invoked when onServiceConnected fires, when an error occurs,
     * or when the bind times out.
     */
    public void bindServiceAsync(BindCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        try {
            // These checks come before the slot is claimed, so their early returns leave
            // pendingBindCallback untouched.
            Activity activity = _activityRef.get();
            if (activity == null) {
                callback.onError("Activity reference is null");
                return;
            }

            // Already connected
            if (isConnected.get() && iSmartconnectService != null) {
                callback.onBound();
                return;
            }

            // The slot is claimed before any binding work. A second caller arriving before this
            // bind resolves gets "Bind already in progress" on its own callback, while the first
            // caller keeps the slot.
            synchronized (bindLock) {
                if (pendingBindCallback != null) {
                    callback.onError("Bind already in progress");
                    return;
                }
                pendingBindCallback = callback;
            }

            // A binding left from a bind that timed out or whose service died is released first.
            unbindService();
            MyConnection myConnection = new MyConnection();
            // Throws NameNotFoundException when the target app is missing, which the first catch
            // handles. By this point the slot is claimed and the earlier binding has already been
            // released.
            checkApplicationInstalled();

            Intent bindIntent;
            if (isMock) {
                bindIntent = createIntentMock();
            } else if (isDebug) {
                bindIntent = createIntentDebug();
            } else {
                bindIntent = createIntent();
            }

            // From Android 14 on, BIND_ALLOW_ACTIVITY_STARTS is added so the bound service may
            // start activities while this binding holds. Older versions get BIND_AUTO_CREATE only.
            int bindFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS;
                Log.d(LOGGER_TAG, "bindServiceAsync: using BIND_ALLOW_ACTIVITY_STARTS (API " + Build.VERSION.SDK_INT + ")");
            } else {
                bindFlags = Context.BIND_AUTO_CREATE;
            }

            // Returns false when the system cannot resolve or bind the component. True only means
            // the request was accepted; onServiceConnected arrives later on the main thread.
            boolean result = activity.getApplicationContext().bindService(
                    bindIntent, myConnection, bindFlags);
            // myConnection is not stored in this case, so unbindService will not try to release
            // it.
            if (!result) {
                notifyBindError("Bind is unsuccessful");
                return;
            }
            this.connection = myConnection;

            // The timeout is posted even when the bind succeeds. It reports only if the slot still
            // holds this exact callback after 10 s. It does not unbind, so a slow binding can
            // still connect later and set isConnected with no callback pending.
            mainHandler.postDelayed(() -> {
                // Only fire if this callback is STILL the pending one
                // (if it's null or a different instance, bind already resolved)
                synchronized (bindLock) {
                    if (pendingBindCallback != callback) return;
                }
                notifyBindError("Bind timeout waiting for onServiceConnected");
            }, BIND_TIMEOUT_MS);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGGER_TAG, "GP TOM app not installed", e);
            // Mock takes precedence over debug here, matching the package that
            // checkApplicationInstalled looked up.
            String appName = isMock ? MOCK_PACKAGE_NAME : isDebug ? TOM_PACKAGE_DEV_NAME : TOM_PACKAGE_NAME;
            logError("GP TOM app not installed: " + appName, e);
            // The slot is released before reporting so that a retry can bind. If a notify method
            // already consumed the slot, the identity check leaves it alone.
            clearPendingBindCallback(callback);
            callback.onError("GP TOM app (" + appName + ") is not installed");
        } catch (Exception e) {
            Log.e(LOGGER_TAG, "Unable to bind to service", e);
            logError("Failed to bind to GP TOM service", e);
            clearPendingBindCallback(callback);
            callback.onError("Failed to bind to GP TOM service: " + e.getMessage());
        }
    }

    /**
     * Tries the three id key spellings in this order. It returns "" for null, empty, non-object or
     * unparsable JSON and for a missing key. Gson reads untyped numbers as Double, so
     * {"transactionId":123} yields "123.0".
     */
    private String extractTransactionIdFromJson(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return "";
        }
        try {
            // Gson returns null for the literal "null", which is what toJson produces for a null
            // entity.
            Map<?, ?> map = new Gson().fromJson(jsonString, Map.class);
            if (map == null) {
                return "";
            }
            Object value = map.get("transactionId");
            if (value == null) value = map.get("transactionID");
            if (value == null) value = map.get("trasanctionID");
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    /** Clears the map once it holds more than 200 entries to keep it bounded. */
    private void trimResultMap(ConcurrentHashMap<String, String> map) {
        // Runs before each put, so a map holds at most 201 entries. At 201 entries the next reply
        // clears everything and the map restarts with 1 entry. Getters whose key was cleared fall
        // back to the shared latest value.
        if (map.size() > 200) {
            map.clear();
        }
    }

    /**
     * Explicit component for the production package, so the bind reaches exactly that service
     * class.
     */
    private Intent createIntent() {
        Intent intent = new Intent();
        ComponentName component = new ComponentName(TOM_PACKAGE_NAME, TOM_SERVICE_NAME);
        intent.setComponent(component);
        return intent;
    }

    private Intent createIntentMock() {
        Intent intent = new Intent();
        ComponentName component = new ComponentName(MOCK_PACKAGE_NAME, MOCK_SERVICE_NAME);
        intent.setComponent(component);
        return intent;
    }

    /**
     * Writes the throwable's stack trace into the file log entry. A failure here, including a null
     * throwable, is reported to logcat only.
     */
    private void logError(String message, Throwable throwable) {
        if (fileLogger != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                String stackTrace = sw.toString();
                fileLogger.logError(message + "\nStack trace:\n" + stackTrace);
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Failed to log error to file", e);
            }
        }
    }

    private void logInfo(String message) {
        if (fileLogger != null) {
            try {
                fileLogger.logInfo(message);
            } catch (Exception e) {
                Log.e(LOGGER_TAG, "Failed to log info to file", e);
            }
        }
    }

    /**
     * Each type carries the numeric code sent in the request and the string code used by
     * doTransV2's trnxType. For example, "8" selects SETTLEMENT, which is sent as code 4.
     */
    private enum TransactionType {
        SALE(1, "0"),
        VOID(2, "1"),
        REFUND(3, "2"),
        SETTLEMENT(4, "8");

        private final int code;
        private final String stringValue;

        TransactionType(int code, String stringValue) {
            this.code = code;
            this.stringValue = stringValue;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear match on the string code. null and unknown values return SALE instead of failing.
         */
        public static TransactionType fromString(String value) {
            for (TransactionType type : TransactionType.values()) {
                if (type.stringValue.equals(value)) {
                    return type;
                }
            }
            // Default to SALE if unknown value
            return SALE;
        }
    }
    /**
     * Uses the dev package with the production service class name.
     */
    private Intent createIntentDebug() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ComponentName component = new ComponentName(TOM_PACKAGE_DEV_NAME, TOM_SERVICE_NAME);
        intent.setComponent(component);
        return intent;
    }

    /**
     * Can be called with nothing bound: the unbind step is skipped and the state is still reset.
     * Both bind methods call it first to release any earlier binding.
     */
    public void unbindService(){
        try {
            Log.d(LOGGER_TAG, "unbindService");

            // Unbind from the service
            Activity activity = this._activityRef.get();
            // Does nothing when the Activity has been collected, since the context comes from it.
            // The connection field and the connected state are cleared either way: no disconnect
            // callback follows an unbind.
            if (this.connection != null && activity != null) {
                activity.getApplicationContext().unbindService(this.connection);
            }
            this.connection = null;
            isConnected.set(false);
            iSmartconnectService = null;
        } catch (Exception e) {
            Log.e(LOGGER_TAG, "bind service exception", e);
            logError("Failed to unbind service", e);
        }
    }

    /**
     * Refund version gate. It reads the versionName of the package selected by the mode flags and
     * compares it with REFUND_MIN_VERSION component by component.
     */
    private boolean isRefundSupported() {
        String versionName = null;
        try {
            PackageInfo pi = checkApplicationInstalled();
            versionName = pi.versionName;
            // A null versionName is matched as "", fails the pattern, and so blocks refunds.
            Matcher m = VERSION_PREFIX.matcher(versionName == null ? "" : versionName.trim());
            if (!m.find()) {
                logInfo("GP TOM version unreadable, refund blocked: " + versionName);
                return false;
            }
            // A missing patch counts as 0, so "1.75" compares as 1.75.0, which is below the
            // minimum.
            int[] actual = {
                Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3))
            };
            // Strictly below baseline is unsupported; the first differing component decides.
            boolean supported = true;
            // Worked examples: "1.75.3" ties on 1 and 75, then 3 < 4 gives false. "1.76.0" is
            // decided at 76 > 75 and gives true. "2.0" is decided at 2 > 1. Only the first
            // differing component is logged.
            for (int i = 0; i < actual.length; i++) {
                if (actual[i] != REFUND_MIN_VERSION[i]) {
                    if (actual[i] < REFUND_MIN_VERSION[i]) supported = false;
                    logInfo("GP TOM version " + versionName + ", refund supported=" + supported);
                    return supported;
                }
                // equal -> continue comparing the next component
            }
            // all components equal the baseline
            return true;
        } catch (Exception e) {
            // Any failure blocks refunds rather than allowing them. This includes a missing app, a
            // collected Activity, and a component too long for parseInt.
            logError("GP TOM version check failed, refund blocked: " + versionName, e);
            return false;
        }
    }

    /**
     * Checks if GP TOM application is installed.
     *
     * @return PackageInfo for the installed application
     * @throws PackageManager.NameNotFoundException if app is not installed
     * @throws IllegalStateException if Activity reference is null
     */
    private PackageInfo checkApplicationInstalled() throws PackageManager.NameNotFoundException {
        // When the Activity has been collected this throws IllegalStateException. Each caller
        // handles it in its generic catch.
        Activity activity = this._activityRef.get();
        if (activity == null) {
            throw new IllegalStateException("Activity reference is null");
        }

        if (isMock) {
            return activity.getApplicationContext().getPackageManager()
                    .getPackageInfo(MOCK_PACKAGE_NAME, 0);
        } else if (isDebug) {
            return activity.getApplicationContext().getPackageManager()
                    .getPackageInfo(TOM_PACKAGE_DEV_NAME, 0);
        } else {
            return activity.getApplicationContext().getPackageManager()
                    .getPackageInfo(TOM_PACKAGE_NAME, 0);
        }
    }

    public void setDebug() {
        isDebug = true;
    }

    public void setMock() {
        isMock = true;
        logInfo("Mock mode enabled - connecting to " + MOCK_PACKAGE_NAME);
    }

    /**
     * Synchronous variant. It returns true once the system accepts the bind, but isConnected turns
     * true only later in onServiceConnected, and the request methods fail until then. Every
     * failure, including a missing app, surfaces as IllegalStateException. It does not touch
     * pendingBindCallback.
     */
    public boolean bindService() throws PackageManager.NameNotFoundException{
        boolean bResult = false;
        try {
            Log.d(LOGGER_TAG, "bindService");
            // Releases the previous binding first, so a failure below leaves nothing bound and the
            // connected state reset.
            unbindService();
            MyConnection myConnection = new MyConnection();
            checkApplicationInstalled();
            Intent bindIntent;
            if (isMock) {
                bindIntent = createIntentMock();
            } else if(isDebug) {
                bindIntent = createIntentDebug();
            } else {
                bindIntent = createIntent();
            }
            // Checked after the package lookup, which already needs a live Activity and would have
            // thrown first.
            Activity activity = this._activityRef.get();
            if (activity == null) {
                throw new IllegalStateException("Activity reference is null");
            }

            int bindFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS;
                Log.d(LOGGER_TAG, "bindService: using BIND_ALLOW_ACTIVITY_STARTS (API " + Build.VERSION.SDK_INT + ")");
            } else {
                bindFlags = Context.BIND_AUTO_CREATE;
            }

            bResult = activity.getApplicationContext()
                    .bindService(bindIntent, myConnection, bindFlags);
            // Caught by the generic catch below and rethrown with the "Failed to bind" prefix.
            if (!bResult) {
                throw new IllegalStateException("Bind is unsuccessful");
            }
            this.connection = myConnection;
        }  catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGGER_TAG, "GP TOM app not installed", e);
            String appName = isMock ? MOCK_PACKAGE_NAME : isDebug ? TOM_PACKAGE_DEV_NAME : TOM_PACKAGE_NAME;
            logError("GP TOM app not installed: " + appName, e);
            throw new IllegalStateException("GP TOM app (" + appName + ") is not installed");
        } catch (Exception err) {
            Log.e(LOGGER_TAG, "Unable to bind to service", err);
            logError("Failed to bind to GP TOM service", err);
            throw new IllegalStateException("Failed to bind to GP TOM service: " + err.getMessage());
        }
        return bResult;
    }

    /**
     * Validates a transaction request, serialises it and hands it to the service. "OK" only means
     * the request was sent; the listener passed here only logs, so the outcome is read through
     * getState/getStateResult or getDetail/getTransactionResult. Other returns are "FAILED - ..."
     * for validation errors, REFUND_VERSION_UNSUPPORTED, or plain "FAILED" for any exception,
     * including a missing connection.
     */
    public String doTransV2(boolean isPrintByApp, boolean isTipCollect, String trnxType, long payAmount, long tipAmount, String trnxId, String originId) {
        // trnxId = transaction id must be different
        // originId = original transaction id (use on void)
        String result = "OK";
        try {
            Log.d(LOGGER_TAG_REQUEST, "doTransV2");
            logInfo("Starting transaction - Type: " + trnxType + ", Amount: " + payAmount + ", Reference: " + trnxId);
            // Log request details
            Log.d(LOGGER_TAG_REQUEST, "printByApp=" + isPrintByApp);
            Log.d(LOGGER_TAG_REQUEST, "showTip=" + isTipCollect);
            Log.d(LOGGER_TAG_REQUEST, "type=" + trnxType);
            Log.d(LOGGER_TAG_REQUEST, "amount=" + payAmount);
            Log.d(LOGGER_TAG_REQUEST, "tip=" + tipAmount);
            Log.d(LOGGER_TAG_REQUEST, "reference=" + trnxId);
            Log.d(LOGGER_TAG_REQUEST, "cancelId=" + originId);

            // Clears the inquire result and the shared flag, so a caller polling
            // getResultAvailable does not read a reply from before this transaction.
            resultAvailable.set(false);
            transactionResult.set("");

            // A null trnxType makes the String switch throw NullPointerException, which the outer
            // catch turns into "FAILED".
            switch(trnxType) {
                case "0":
                    transType = TransactionType.SALE;
                    break;
                case "1":
                    transType = TransactionType.VOID;
                    break;
                case "2":
                    transType = TransactionType.REFUND;
                    break;
                case "8":
                    transType = TransactionType.SETTLEMENT;
                    break;
                default:
                    logInfo("Unsupported transaction type: " + trnxType);
                    return "FAILED - Unsupported transaction type";
            }

            // Refund requires a minimum GP TOM version; other types skip the check.
            if (transType == TransactionType.REFUND && !isRefundSupported()) {
                // Checked before the id and the connection, so it needs only the installed app,
                // not a live binding.
                return REFUND_VERSION_UNSUPPORTED;
            }

            TransactionRequestV2Entity entity = new TransactionRequestV2Entity();

            // trnxId should be unique
            if (trnxId == null || trnxId.isEmpty()) {
                // transType has already changed by the time this returns, although nothing was
                // sent.
                return "FAILED - Transaction id is empty";
            }
            entity.setTransactionID(trnxId);
            entity.setPrintByPaymentApp(isPrintByApp);
            entity.setTipCollect(isTipCollect);
            entity.setTipAmount(tipAmount);
            // Example: trnxType "2" selects REFUND, which is sent as code 3.
            entity.setTransactionType(transType.getCode());

            // original activity redirection code
            Activity activity = this._activityRef.get();
            // A reference collected here stays collected. The check further down then returns a
            // failure before anything is sent.
            if (activity != null) {
                TransactionRequestRedirectInfoEntity redirectInfo = new TransactionRequestRedirectInfoEntity();
                redirectInfo.setPackageName(activity.getApplicationContext().getPackageName());
                redirectInfo.setClazz(activity.getClass().getName());
                entity.setRedirectInfo(redirectInfo);
            }

            entity.setPreferableReceiptType(ReceiptType.PRINT);
            // Set default client info
            ClientInfoEntity clientInfoEntity = new ClientInfoEntity();
            // Every request carries a print receipt preference and an empty contact.
            clientInfoEntity.setContact(new UserContactEntity());
            entity.setClientInfo(clientInfoEntity);

            // Only sale and refund carry an amount; the tip set above is set again for them.
            // Settlement sends only the common fields, with no amount and no origin id.
            if (transType == TransactionType.SALE || transType == TransactionType.REFUND) {
                try {
                    entity.setAmount(payAmount);
                } catch (NumberFormatException exc) {
                    Log.d(LOGGER_TAG_REQUEST, "Wrong amount");
                    logError("Invalid amount format: " + payAmount, exc);
                    return "FAILED - Wrong amount";
                }
                try {
                    entity.setTipAmount(tipAmount);
                } catch (NumberFormatException exc) {
                    Log.d(LOGGER_TAG_REQUEST, "Wrong tip");
                    logError("Invalid tip format: " + tipAmount, exc);
                    return "FAILED - Wrong tip";
                }
            } else if (transType == TransactionType.VOID) {
                if(originId == null || originId.isEmpty()){
                    return "FAILED - Origin transaction id is empty";
                }
                entity.setCancelMode(2);// cancel transaction by origin transaction id
                entity.setOriginTransactionID(originId);
            }

            // The service receives the entity as the JSON Gson produces from it.
            String startTransV2 = new Gson().toJson(entity);
            Log.d(LOGGER_TAG_REQUEST, "startTransV2=" + startTransV2);

            // Connection is checked only after validation, so validation errors are returned even
            // when unbound. The exception becomes the plain "FAILED" below.
            if (!isConnected.get() || iSmartconnectService == null) {
                throw new IllegalStateException("Service is not connected");
            }
            Activity currentActivity = this._activityRef.get();
            if (currentActivity == null) {
                return "FAILED - Activity reference is null";
            }

            // A RemoteException from this call becomes plain "FAILED". Unlike getState, this path
            // leaves the connection state as it is.
            iSmartconnectService.transactionRequestV2(startTransV2, this.transactionResultListener);

        } catch (Exception e) {
            Log.e(LOGGER_TAG_REQUEST, "startTransV2 exception", e);
            result = "FAILED";
        }
        return result;
    }


    /**
     * Asks the service for a transaction's details and returns nothing; callers poll
     * getResultAvailable and then read getTransactionResult. A null id throws on isEmpty and is
     * only logged. An empty id clears the result and the flag and sends nothing.
     */
    public void getDetail(String transactionId) {
        try {
            transactionResult.set("");
            resultAvailable.set(false);

            if (transactionId.isEmpty()) {
                return;
            }
            // Recorded before the connection check, so getTransactionResult keys on this id even
            // if the request is never sent. It then falls back to the cleared shared result.
            lastInquireRequestTransactionId.set(transactionId);

            Log.d(LOGGER_TAG_REQUEST, "getTransactionDetail=" + transactionId);

            if (!isConnected.get() || iSmartconnectService == null) {
                throw new IllegalStateException("Service is not connected");
            }

            iSmartconnectService.TransactionInquire(transactionId, this.inquireResultListener);

        } catch (Exception e) {
            Log.e(LOGGER_TAG_REQUEST, "getTransactionDetail exception", e);
        }
    }

    // Logs every field of the inquire result, one per line
    private void logInquireResultDetail(InquireResultEntity entity) {
        // Diagnostic only. Exceptions from any getter are caught here, so a malformed entity
        // cannot break the inquire callback.
        if (entity == null) {
            Log.d(LOGGER_TAG_RESPONSE, "\u250c\u2500\u2500 InquireResultEntity: NULL");
            return;
        }
        try {
            Log.d(LOGGER_TAG_RESPONSE, "\u250c\u2500\u2500 InquireResultEntity (via Getter)");
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 result=" + entity.getResult());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 trasanctionID=" + entity.getTrasanctionID());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 externalTransactionID=" + entity.getExternalTransactionID());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 transacitonType=" + entity.getTransacitonType());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 responseMessage=" + entity.getResponseMessage());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 merchantID=" + entity.getMerchantID());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 terminalID=" + entity.getTerminalID());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 amount=" + entity.getAmount());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 tipAmount=" + entity.getTipAmount());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 cashbackAmount=" + entity.getCashbackAmount());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 currencyCode=" + entity.getCurrencyCode());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 cardNumber=" + entity.getCardNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 cardIssuer=" + entity.getCardIssuer());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 cardDataEntry=" + entity.getCardDataEntry());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 approvedCode=" + entity.getApprovedCode());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 referenceNumber=" + entity.getReferenceNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 traceNumber=" + entity.getTraceNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 invoiceNumber=" + entity.getInvoiceNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 date=" + entity.getDate());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 time=" + entity.getTime());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 emvAid=" + entity.getEmvAid());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 emvAppLable=" + entity.getEmvAppLable());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 sequenceNumber=" + entity.getSequenceNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 batchNumber=" + entity.getBatchNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 receiptNumber=" + entity.getReceiptNumber());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 pinOk=" + entity.isPinOk());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 cardProduct=" + entity.getCardProduct());
            Log.d(LOGGER_TAG_RESPONSE, "\u2502 merchantInfo="
                    + (entity.getMerchantInfo() != null ? new Gson().toJson(entity.getMerchantInfo()) : "null"));
            Log.d(LOGGER_TAG_RESPONSE, "\u2514\u2500\u2500 END InquireResultEntity");
        } catch (Exception e) {
            Log.e(LOGGER_TAG_RESPONSE, "logInquireResultDetail error: " + e.getMessage());
        }
    }

    /**
     * Reports only whether the request was dispatched. It returns "OK" when sent or when the id is
     * empty (nothing sent), "NOT_CONNECTED" when unbound or the service died, and "ERROR" for
     * other failures. The state itself arrives in stateResultListener and is read through
     * getStateResult.
     */
    public String getState(String trnxId) {
        try {
            // Clearing stateResult does not remove an earlier map entry for the same id.
            // getStateResult returns that entry until a newer reply replaces it.
            stateResult.set("");
            lastStateRequestTransactionId.set(trnxId == null ? "" : trnxId);
            Log.d(LOGGER_TAG_REQUEST, "getTransactionState=" + trnxId);
            if (trnxId == null || trnxId.isEmpty()) {
                return "OK";
            }

            if (!isConnected.get() || iSmartconnectService == null) {
                Log.w(LOGGER_TAG_REQUEST, "getState: service not connected");
                return "NOT_CONNECTED";
            }

            iSmartconnectService.stateRequest(trnxId, this.stateResultListener);
        } catch (RemoteException exc) {
            // The service process died; reset state so the next caller's guard catches it
            // instead of being fooled by a stale isConnected=true.
            Log.e(LOGGER_TAG_REQUEST, "getState RemoteException", exc);
            isConnected.set(false);
            iSmartconnectService = null;
            return "NOT_CONNECTED";
        } catch (Exception exc) {
            Log.e(LOGGER_TAG_REQUEST, "getTransactionState exception", exc);
            return "ERROR";
        }

        return "OK";
    }

    /**
     * Prefers the reply stored under the id of the last getState call, and otherwise returns the
     * reply that arrived last, whatever its id. Example: after getState("A") then getState("B"),
     * if only A's reply has come in, B has no entry and the fallback returns A's payload.
     */
    public String getStateResult() {
        String lastStateRequestTxnId = lastStateRequestTransactionId.get();
        if (lastStateRequestTxnId != null && !lastStateRequestTxnId.isEmpty()) {
            String byTxn = stateResultsByTransaction.get(lastStateRequestTxnId);
            if (byTxn != null && !byTxn.isEmpty()) {
                return byTxn;
            }
        }
        return stateResult.get();
    }

    public boolean getResultAvailable() {
        return resultAvailable.get();
    }

    /**
     * Id from the last successful register. It is "" before any reply, after registerV2 starts,
     * and after a failed register.
     */
    public String getTransactionId() {
        return transactionId.get();
    }

    /**
     * Same lookup order as getStateResult, keyed by the id of the last getDetail call.
     */
    public String getTransactionResult() {
        String lastTxn = lastInquireRequestTransactionId.get();
        if (lastTxn != null && !lastTxn.isEmpty()) {
            String byTxn = inquireResultsByTransaction.get(lastTxn);
            if (byTxn != null && !byTxn.isEmpty()) {
                return byTxn;
            }
        }
        return transactionResult.get();
    }

    /**
     * The system calls these methods on the main thread.
     */
    private class MyConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder pBinder) {
            Log.d(LOGGER_TAG, "service CONNECTED");
            // The proxy is stored before the flag is set. A thread that reads isConnected as true
            // then also sees the non-null service, which is why isServiceConnected checks both.
            iSmartconnectService = ISmartconnectService.Stub.asInterface(pBinder);
            isConnected.set(true);
            logInfo("Service connected successfully to: " + className);
            // Resolves a pending async bind. With nothing pending, as after a sync bind, after a
            // timeout or on a reconnect, no callback is called.
            notifyBindSuccess();
        }

        /**
         * Called when the service process goes away. The binding itself stays registered, so
         * onServiceConnected can fire again when the service restarts. This does not touch
         * pendingBindCallback.
         */
        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOGGER_TAG, "service DISCONNECTED");
            isConnected.set(false);
            iSmartconnectService = null;
            logInfo("Service disconnected from: " + className);
        }
    };

    /**
     * Both callbacks only log, so the transaction outcome is not recorded from here.
     */
    private final ITransactionResultListener transactionResultListener = new ITransactionResultListener.Stub() {

        @Override
        public void onTransactionResult(TransactionResultEntity transactionResultEntity) {
            // Deprecated Callback (Old Version Compatible)
            try {
                Log.d(LOGGER_TAG_RESPONSE, "transactionResult (deprecated callback, ignored for state)=" + transactionResultEntity);
            } catch (Exception e) {
                Log.e(LOGGER_TAG_RESPONSE, "Transaction V1 Exception occurred", e);
            }
        }

        @Override
        public void onTransactionV2Result(String transactionResultEntity) {
            // Only logged; not used for state
            try {
                Log.d(LOGGER_TAG_RESPONSE, "transactionV2Result (deprecated callback, ignored for state)=" + transactionResultEntity);
            } catch (Exception e) {
                Log.e(LOGGER_TAG_RESPONSE, "Transaction V2 Exception occurred", e);
            }
        }
    };

    private final IInquireResultListener inquireResultListener = new IInquireResultListener.Stub() {

        // Runs on a Binder thread, while callers read the results from their own threads.
        public void onInquireResult(InquireResultEntity entity) {
            try {
                // Log detailed entity - but do NOT set transactionId for Inquire
                logInquireResultDetail(entity);

                // Also log as JSON
                String tranResult = new Gson().toJson(entity);
                // For a null entity Gson yields the string "null", which holds no id. Only the
                // shared result is set in that case.
                Log.d(LOGGER_TAG_RESPONSE, "transactionResultEntity=" + tranResult);

                // Store keyed by the inquired transactionId so interleaved
                // calls/events can never clobber each other.
                String inquireTxn = extractTransactionIdFromJson(tranResult);
                // Replies without a readable id skip the map and reach callers only through the
                // shared fallback.
                if (!inquireTxn.isEmpty()) {
                    trimResultMap(inquireResultsByTransaction);
                    inquireResultsByTransaction.put(inquireTxn, tranResult);
                }

                // transactionId is only set by the register V2 callback
                transactionResult.set(tranResult);
                // Set after the payload is stored, so a poller that sees true reads this reply.
                resultAvailable.set(true);

            } catch (Exception e) {
                Log.e(LOGGER_TAG_RESPONSE, "Inquire result exception occurred", e);
            }
        }
    };

    private final IStateResultListener stateResultListener = new IStateResultListener.Stub() {

        @SuppressLint("LongLogTag")
        public void onStateResult(String transactionResultEntity) {
            try {
                Log.d(LOGGER_TAG_RESPONSE, "onStateResult=" + transactionResultEntity);

                // Same keying and bounding as the inquire replies.
                String stateTxn = extractTransactionIdFromJson(transactionResultEntity);
                if (!stateTxn.isEmpty()) {
                    trimResultMap(stateResultsByTransaction);
                    stateResultsByTransaction.put(stateTxn, transactionResultEntity);
                }
                // Overwritten on every reply, so this holds the last state of any id.
                stateResult.set(transactionResultEntity);
            } catch (Exception exc) {
                Log.e(LOGGER_TAG_RESPONSE, "Unable to update state", exc);
            }
        }
    };

    private final ITransactionRegisterListener registerV2Listener = new ITransactionRegisterListener.Stub() {

        public void onRegisterResult(RegisterResultEntity registerResultEntity) {
            // Deprecated Callback (Old Version Compatible)
        }

        // Each path ends with resultAvailable set to true, so callers tell success from failure
        // only by a non-empty getTransactionId.
        public void onRegisterV2Result(String registerResultEntity) {
            try {
                Log.d(LOGGER_TAG_RESPONSE, "transactionRegisterV2Result=" + registerResultEntity);
                Gson gson = new Gson();
                RegisterResultV2Entity entity = gson.fromJson(registerResultEntity, RegisterResultV2Entity.class);
                // For "null" or empty input fromJson returns null and this line throws
                // NullPointerException. The catch treats that as a failed register.
                int resultCode = entity.getResultCode();
                String registeredTransactionId = entity.getTransactionId();
                if (resultCode != 0) {
                    Log.e(LOGGER_TAG_RESPONSE, "Register V2 failed: resultCode=" + resultCode
                            + ", responseMessage=" + entity.getResponseMessage()
                            + ", transactionId=" + registeredTransactionId);
                    transactionId.set("");
                    resultAvailable.set(true);
                    return;
                }

                if (registeredTransactionId == null || registeredTransactionId.isEmpty()) {
                    Log.e(LOGGER_TAG_RESPONSE, "Register V2: resultCode=0 but transactionId is empty");
                    transactionId.set("");
                    resultAvailable.set(true);
                    return;
                }

                // The id is set before the flag, so a poller that sees true reads the new id.
                transactionId.set(registeredTransactionId);
                resultAvailable.set(true);
                Log.i(LOGGER_TAG_RESPONSE, "Register V2 OK: transactionId=" + registeredTransactionId);
            } catch (Exception e) {
                Log.e(LOGGER_TAG_RESPONSE, "Register V2 Exception occurred", e);
                transactionId.set("");
                resultAvailable.set(true);
            }
        }
    };

    /**
     * Starts registration and returns at once; the id arrives through registerV2Listener. Unlike
     * the other request methods, failures here, including a missing connection, are rethrown
     * wrapped in RuntimeException after logging.
     */
    public void registerV2() {
        try {
            // Reset registration result state before requesting registration.
            resultAvailable.set(false);
            transactionId.set("");

            // The request is a default RegisterEntity serialised by Gson, with no fields set here.
            RegisterEntity entity = new RegisterEntity();
            String registerEntityV2 = new Gson().toJson(entity);
            Log.d(LOGGER_TAG_REQUEST, "registerV2=" + registerEntityV2);

            if (!isConnected.get() || iSmartconnectService == null) {
                throw new IllegalStateException("Service is not connected");
            }
            iSmartconnectService.transactionRegisterV2(registerEntityV2, registerV2Listener);
        } catch (Exception e) {
            Log.e(LOGGER_TAG_REQUEST, "registerV2 exception " + e.getMessage(), e);
            logError("Failed to register transaction", e);
            throw new RuntimeException(e);
        }
    }
}
