/*
 * Turns an incoming request, either a deep-link URI or a legacy intent carrying extras, into one
 * holder of operation fields, checks it, and hands out typed operation objects. parseIntent sends
 * ACTION_VIEW intents with data to parseUri; any other intent with extras goes through
 * parseLegacyIntent, which maps a REQUEST_CODE extra to a type and calls parseExtras. Both parsers
 * fill the same public fields and then call isValid: true for URIs, so the callback scheme is
 * checked, and false for extras, so the intent action is checked. Any failure returns null.
 * Callers must check getOperationType before using a getter, because a getter for a different type
 * throws IllegalStateException.
 */
package de.valnero.vrpayme.lib;

import payment.AppStatusOperation;
import payment.CancellationOperation;
import payment.DataClearingOperation;
import payment.PaymentOperation;
import app.payment.SchemeValidator;
import payment.SyncOperation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

/**
 * <p>This class serves as a wrapper for the different operations the SDK supports for external
 * requests. You can use this class to check the input URI which is received in SDK mode
 * and to find out any additional information associated with it (operation type, payment details).
 * </p>
 *
 * <p>Sample usage:
 * <pre>
 *     // Assuming you have received external Intent via ACTION_VIEW in onCreate().
 *     Intent intent = getIntent();
 *     OperationWrapper operationWrapper = OperationWrapper.parseIntent(intent);
 *     switch (operationWrapper.getOperationType()) {
 *         case PAYMENT: // Do payment steps
 *             PaymentOperation operation = operationWrapper.getPaymentOperation();
 *             break;
 *         // ...
 *     }
 * </pre></p>
 */
public final class OperationWrapper {

    public static final String LOG_TAG = "VRPayMeTag";
    public static final String WRONG_TYPE_ERROR =
            "Tried to get the wrong type of operation. Check type first!";

    /**
     * Fixed when the object is built and decides which validator and getter apply; the other
     * fields are filled by the parsers and read by the getters.
     */
    public final OperationType operationType;
    public String libVersion;
    public String action;
    public String apiKey;
    /**
     * parseUri sets amount and cancellationAmount from the same "amount" query parameter, while
     * parseExtras reads them from separate keys.
     */
    public int amount;
    public float tax;
    public String cashier;
    public int cancellationAmount;
    public String identifier;
    public String callbackScheme;
    public int tip;
    public String email;
    public String userReference;
    public String id;

    public OperationWrapper(@NonNull OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Tries to interpret the input intent as a payment SDK operation and return the corresponding
     * abstraction of it. Returns null if intent does not contain a supported operation
     * or its parameters are invalid.
     *
     * @param intent The incoming 'Intent'.
     * @return 'OperationWrapper' abstraction for the input 'Intent' or null if not applicable.
     */
    @Nullable
    @Deprecated
    public static OperationWrapper parseIntent(@NonNull Intent intent) {
        // An intent with data but an action other than ACTION_VIEW is not parsed as a URI; it
        // falls through to the extras branch if it has a bundle.
        Uri intentUri = intent.getData();
        Bundle bundle = intent.getExtras();
        if (intentUri != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            return parseUri(intentUri);
        } else if (bundle != null) {
            return parseLegacyIntent(intent);
        }
        return null;
    }

    @Nullable
    @Deprecated
    public static OperationWrapper parseLegacyIntent(@NonNull Intent intent) {
        // A missing extra gives -1, which hits the default branch and returns null. The codes for
        // payment, cancellation, data clearing and app status match the getRequestCode values of
        // the matching request builders.
        final int requestCode = intent.getIntExtra("REQUEST_CODE", -1);
        switch (requestCode) {
            case 36293:
                return parseExtras(intent, OperationType.PAYMENT);
            case 36294:
                return parseExtras(intent, OperationType.CANCELLATION);
            case 36295:
                return parseExtras(intent, OperationType.DATA_CLEARING);
            case 36296:
                return parseExtras(intent, OperationType.SYNC);
            case 36297:
                return parseExtras(intent, OperationType.REFUND);
            case 36298:
                return parseExtras(intent, OperationType.APP_STATUS);
            default:
                // The default case does not return, so control leaves the switch and reaches the
                // null return below.
                Timber.tag(LOG_TAG).w("Unsupported requestCode: %s", requestCode);
        }
        return null;
    }

    @Nullable
    public static OperationWrapper parseUri(@NonNull Uri uri) {
        // We try to extract all of the information we can accept before validating it.
        String scheme = uri.getScheme();
        // A blank scheme or path returns null without a log entry, unlike an unsupported scheme
        // further down.
        if (SchemeValidator.isBlank(scheme)) {
            return null;
        }

        String path = uri.getPath();
        if (SchemeValidator.isBlank(path)) {
            return null;
        }

        // Every slash is removed, not just the leading one, so a path "/x/y" is looked up as "xy".
        // A null result means the type is unknown.
        OperationType operationType = OperationType.fromType(path.replaceAll("/", ""));
        if (operationType == null) {
            return null;
        }

        final OperationWrapper operationWrapper = new OperationWrapper(operationType);

        // For "vrpayme" links the version is the host, matching the authority the request builders
        // write. For "https" links it is the "version" query parameter. Both fall back to "0.0.0",
        // and any other scheme is rejected.
        switch (scheme) {
            case "vrpayme":
                String host = uri.getHost();
                operationWrapper.libVersion = host != null ? host : "0.0.0";
                break;
            case "https":
                String version = uri.getQueryParameter("version");
                operationWrapper.libVersion = version != null ? version : "0.0.0";
                break;
            default:
                Timber.tag(LOG_TAG).w("Unsupported deep link scheme: %s", scheme);
                return null;
        }

        operationWrapper.action = Intent.ACTION_VIEW;
        operationWrapper.apiKey = uri.getQueryParameter("apiKey");
        String amountParameter = uri.getQueryParameter("amount");
        // A missing or unparsable amount becomes 0, which later fails the amount > 0 checks for
        // payment, refund and cancellation. The same value fills cancellationAmount.
        int amount = amountParameter == null ? 0 : SchemeValidator.parseInteger(amountParameter, 0);
        operationWrapper.amount = amount;
        operationWrapper.cancellationAmount = amount;
        String taxParameter = uri.getQueryParameter("tax");
        operationWrapper.tax = taxParameter != null ? SchemeValidator.parseFloat(taxParameter, 0F) : 0F;
        operationWrapper.cashier = uri.getQueryParameter("cashier");
        operationWrapper.email = uri.getQueryParameter("email");
        operationWrapper.userReference = uri.getQueryParameter("userReference");
        operationWrapper.identifier = uri.getQueryParameter("identifier");
        operationWrapper.callbackScheme = uri.getQueryParameter("callbackScheme");
        String tipParameter = uri.getQueryParameter("tip");
        // A missing tip becomes 0, which still passes the tip >= 0 check.
        operationWrapper.tip = tipParameter == null ? 0 : SchemeValidator.parseInteger(tipParameter, 0);
        operationWrapper.id = uri.getQueryParameter("id");

        // The URI path is checked with usedAppScheme set to true, so callbackScheme must pass
        // isValidUri and the action is not compared.
        if (operationWrapper.isValid(true)) {
            return operationWrapper;
        }
        Timber.tag(LOG_TAG).w("Validation of payment SDK operation failed!");
        return null;
    }

    @Nullable
    @Deprecated
    public static OperationWrapper parseExtras(@Nullable Intent intent, @NonNull OperationType
            operationType) {
        // A null intent or an intent without extras gives null and no warning.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null) {
            final OperationWrapper operationWrapper = new OperationWrapper(operationType);
            operationWrapper.apiKey = bundle.getString("API_KEY");
            // Bundle reads of absent keys give null for strings, 0 for ints and 0f for floats.
            // Only libVersion gets an explicit "0.0.0" default.
            operationWrapper.libVersion = bundle.getString("LIB_VERSION", "0.0.0");
            // The intent's own action is kept so that isValid(false) can compare it with the
            // component action strings that the request builders return from getAction(COMPONENT).
            operationWrapper.action = intent.getAction();
            operationWrapper.amount = bundle.getInt("PAYMENT_AMOUNT");
            operationWrapper.tax = bundle.getFloat("PAYMENT_TAX");
            operationWrapper.cashier = bundle.getString("PAYMENT_CASHIER");
            operationWrapper.tip = bundle.getInt("PAYMENT_TIP_AMOUNT");
            operationWrapper.email = bundle.getString("PAYMENT_EMAIL");
            operationWrapper.userReference = bundle.getString("PAYMENT_REFERENCE");
            operationWrapper.identifier = bundle.getString("CANCELLATION_IDENTIFIER");
            operationWrapper.cancellationAmount = bundle.getInt("CANCELLATION_AMOUNT");
            operationWrapper.id = bundle.getString("ID");

            // callbackScheme is never set on this path and stays null, which is fine because the
            // extras validation does not read it.
            if (operationWrapper.isValid(false)) {
                return operationWrapper;
            }
            Timber.tag(LOG_TAG).w("Validation of payment SDK operation failed!");
        }
        return null;
    }

    @Nullable
    public AppStatusOperation getAppStatusOperation() {
        if (operationType != OperationType.APP_STATUS) {
            throw new IllegalStateException(WRONG_TYPE_ERROR);
        }
        // Each getter builds a new operation object from the current field values on every call.
        return new AppStatusOperation(apiKey, callbackScheme, id);
    }

    /**
     * @return the cancellation operation information.
     * @throws IllegalStateException when the operation type is different from
     *                               'OperationType.CANCELLATION'
     */
    @Nullable
    public CancellationOperation getCancellationOperation() {
        if (operationType != OperationType.CANCELLATION) {
            throw new IllegalStateException(WRONG_TYPE_ERROR);
        }
        return new CancellationOperation(apiKey, cancellationAmount, identifier, callbackScheme, id);
    }

    /**
     * @return the data clearing operation information.
     * @throws IllegalStateException when the operation type is different from
     *                               'OperationType.DATA_CLEARING'
     */
    @Nullable
    public DataClearingOperation getDataClearingOperation() {
        if (operationType != OperationType.DATA_CLEARING) {
            throw new IllegalStateException(WRONG_TYPE_ERROR);
        }
        return new DataClearingOperation(apiKey, callbackScheme, id);
    }

    /**
     * @return the version of the library with which the request was made.
     */
    @Nullable
    public String getLibVersion() {
        return libVersion;
    }

    /**
     * @return the type of operation which this wrapper represents. Use it to decide what getter and
     * other logic to call after parsing the operation.
     */
    @NonNull
    public OperationType getOperationType() {
        return operationType;
    }

    /**
     * @return the payment operation information.
     * @throws IllegalStateException when the operation type is different from
     *                               'OperationType.PAYMENT' or 'OperationType.REFUND'
     */
    @Nullable
    public PaymentOperation getPaymentOperation() {
        switch (operationType) {
            case PAYMENT:
                return new PaymentOperation(apiKey, amount, tax, cashier, tip, email, userReference, callbackScheme, id);
            case REFUND:
                // REFUND negates the amount. A parsed refund needs amount > 0, so an amount of 500
                // comes out as -500.
                return new PaymentOperation(apiKey, -amount, tax, cashier, tip, email, userReference, callbackScheme, id);
            default:
                throw new IllegalStateException(WRONG_TYPE_ERROR);
        }
    }

    /**
     * @return the sync operation information.
     * @throws IllegalStateException when the operation type is different from
     *                               'OperationType.SYNC'
     */
    @Nullable
    public SyncOperation getSyncOperation() {
        if (operationType != OperationType.SYNC) {
            throw new IllegalStateException(WRONG_TYPE_ERROR);
        }
        return new SyncOperation(apiKey, callbackScheme, id);
    }

    /**
     * Logs this operation's data as a single block.
     */
    public void logOperationData() {
        Timber.tag(LOG_TAG).d("-------------------");
        Timber.tag(LOG_TAG).d("Received new valid operation!");
        Timber.tag(LOG_TAG).d("Lib version: %s", libVersion);
        Timber.tag(LOG_TAG).d("Action: %s", action);
        Timber.tag(LOG_TAG).d("Callback scheme: %s", callbackScheme);
        Timber.tag(LOG_TAG).d("Id: %s", id);
        Timber.tag(LOG_TAG).d("Amount: %s", amount);
        Timber.tag(LOG_TAG).d("Tip amount: %s", tip);
        Timber.tag(LOG_TAG).d("Tax: %s", tax);
        Timber.tag(LOG_TAG).d("Cashier: %s", cashier);
        Timber.tag(LOG_TAG).d("User reference: %s", userReference);
        Timber.tag(LOG_TAG).d("Cancellation amount: %s", cancellationAmount);
        Timber.tag(LOG_TAG).d("Identifier: %s", identifier);
    }

    /**
     * Picks the validator for the operation type. A type without a case throws RuntimeException
     * instead of returning false.
     */
    public final boolean isValid(boolean usedAppScheme) {
        switch (operationType) {
            case PAYMENT:
                return isValidPayment(usedAppScheme);
            case REFUND:
                return isValidRefund(usedAppScheme);
            case CANCELLATION:
                return isValidCancellation(usedAppScheme);
            case DATA_CLEARING:
                return isValidDataClearing(usedAppScheme);
            case SYNC:
                return isValidSync(usedAppScheme);
            case APP_STATUS:
                return isValidAppStatus(usedAppScheme);
            default:
                throw new RuntimeException();
        }
    }

    public final boolean isValidPayment(boolean usedAppScheme) {
        // Payment fields need a positive amount, tax between 0 and 99.99 and a non-negative tip.
        // After that, only one origin check applies: the callback URI for deep links, or the
        // payment action string for extras.
        boolean isValidPayment = amount > 0
                && isValidTax(tax)
                && tip >= 0;

        if (usedAppScheme) {
            return isValidPayment && isValidUri(callbackScheme);
        } else {
            return "de.valnero.vrpayme.action.PAYMENT".equals(this.action) && isValidPayment;
        }
    }

    public final boolean isValidRefund(boolean usedAppScheme) {
        boolean isValidRefund = amount > 0
                && isValidTax(tax)
                && tip >= 0;

        if (usedAppScheme) {
            return isValidRefund && isValidUri(callbackScheme);
        } else {
            // The extras path for refunds compares against the payment action string, the same one
            // isValidPayment uses.
            return "de.valnero.vrpayme.action.PAYMENT".equals(this.action) && isValidRefund;
        }
    }

    public final boolean isValidCancellation(boolean usedAppScheme) {
        // Cancellation is checked on cancellationAmount, not amount, and needs a non-empty
        // identifier.
        boolean isValidCancellation = cancellationAmount > 0 && !TextUtils.isEmpty(identifier);

        if (usedAppScheme) {
            return isValidCancellation && isValidUri(callbackScheme);
        } else {
            return "de.valnero.action.CANCELLATION".equals(this.action) && isValidCancellation;
        }
    }

    public final boolean isValidDataClearing(boolean usedAppScheme) {
        // Data clearing, sync and app status have no field checks. Validity depends only on the
        // callback URI or on the action string.
        if (usedAppScheme) {
            return isValidUri(callbackScheme);
        } else {
            return "de.valnero.action.DATA_CLEARING".equals(this.action);
        }
    }

    public final boolean isValidSync(boolean usedAppScheme) {
        if (usedAppScheme) {
            return isValidUri(callbackScheme);
        } else {
            return "de.valnero.action.SYNC".equals(this.action);
        }
    }

    public final boolean isValidAppStatus(boolean usedAppScheme) {
        if (usedAppScheme) {
            return isValidUri(callbackScheme);
        } else {
            return "de.valnero.vrpayme.action.APP_STATUS".equals(this.action);
        }
    }

    public final boolean isValidUri(String callbackScheme) {
        if (SchemeValidator.isBlank(callbackScheme)) {
            return false;
        }

        Uri operationOrigin = Uri.parse(callbackScheme);
        String scheme = operationOrigin.getScheme();
        String authority = operationOrigin.getAuthority();

        if (SchemeValidator.isValidSchemeAuthority(scheme, authority)) {
            return true;
        } else if (SchemeValidator.isValidTrusted(scheme, authority, callbackScheme)) {
            return true;
        } else {
            return SchemeValidator.isValidLegacy(scheme, authority, callbackScheme);
        }
    }

    public final boolean isValidTax(double tax) {
        // The float tax is widened to double, so 99.99f, about 99.98999786, passes the upper
        // bound. NaN fails because every comparison with NaN is false.
        return tax >= 0 && tax <= 99.99;
    }
}
