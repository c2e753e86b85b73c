/*
 * Round-trips the payment library's messages in both directions. Request builders produce
 * deep-link URIs or component intents, and OperationWrapper parses them back into typed
 * operations. Result builders produce result intents or callback URIs, and ResponseHandler parses
 * the intents with a request code and result code. The tests also check refusals: start throws
 * RequestBuilderException with a reason type, parseUri and parseIntent return null for
 * unacceptable input, and ResponseHandler throws on a wrong request code, result code or status.
 */
package de.valnero.vrpayme.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.payment.IntentConstants;
import payment.CancellationOperation;
import payment.PaymentOperation;
import payment.RequestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VrPayMeLibraryTest {
    /**
     * Used as the callback scheme for every request, and as the base of every callback URI built.
     */
    private static final String CALLBACK = "kasse://vrpayme";

    /**
     * Settings with no activity, enough for building and parsing URIs; only the last refusal check
     * passes an activity in the second place.
     */
    private static RequestSettings settings(String apiKey, String callbackScheme) {
        return new RequestSettings(apiKey, null, null, DeepLinkType.APP_SCHEME, callbackScheme);
    }

    private static RequestSettings settings() {
        return settings("till-key", CALLBACK);
    }

    /** The deep-link request parsed by parseUri and, as a VIEW intent, by parseIntent. */
    private static OperationWrapper deepLink(BaseRequestBuilder builder, OperationType type) {
        // Builds the URI and parses it twice, directly and as a VIEW intent, and both must give
        // the same type. Every builder passed in must set id "m-1", since the helper checks it
        // along with the library version "2.9.0", key and callback.
        Uri uri = builder.buildRequestUri("till-key", CALLBACK);
        OperationWrapper parsed = OperationWrapper.parseUri(uri);
        assertEquals(type, parsed.getOperationType());
        assertEquals(type, OperationWrapper.parseIntent(new Intent(Intent.ACTION_VIEW, uri)).getOperationType());
        assertEquals("2.9.0", parsed.getLibVersion());
        assertEquals("till-key", parsed.apiKey);
        assertEquals(CALLBACK, parsed.callbackScheme);
        assertEquals("m-1", parsed.id);
        return parsed;
    }

    @Test
    public void deepLinkRequestOfEachOperationParsesBack() {
        PaymentOperation payment = deepLink(new PaymentRequestBuilder(settings()).amount(1250).tax(7.7f).tip(100)
                .cashier("anna").email("a@kasse.example").userReference("table 4").id("m-1"), OperationType.PAYMENT)
                .getPaymentOperation();
        assertEquals(1250, payment.amount);
        // A delta of 0 demands the float tax comes back exactly as 7.7f.
        assertEquals(7.7f, payment.tax, 0f);
        assertEquals(100, payment.tip);
        assertEquals("anna", payment.cashier);
        assertEquals("a@kasse.example", payment.email);
        assertEquals("table 4", payment.userReference);
        // A refund of 500 comes back as a payment operation with amount -500: the sign marks it as
        // a refund.
        assertEquals(-500, deepLink(new RefundRequestBuilder(settings()).amount(500).id("m-1"), OperationType.REFUND)
                .getPaymentOperation().amount);
        CancellationOperation cancellation = deepLink(new CancellationRequestBuilder(settings()).amount(300)
                .identifier("T-9").id("m-1"), OperationType.CANCELLATION).getCancellationOperation();
        assertEquals(300, cancellation.amount);
        assertEquals("T-9", cancellation.identifier);
        assertEquals("m-1", deepLink(new DataClearingRequestBuilder(settings()).id("m-1"), OperationType.DATA_CLEARING)
                .getDataClearingOperation().id);
        assertEquals(CALLBACK, deepLink(new SyncRequestBuilder(settings()).id("m-1"), OperationType.SYNC)
                .getSyncOperation().callbackScheme);
        assertEquals("till-key", deepLink(new AppStatusRequestBuilder(settings()).id("m-1"), OperationType.APP_STATUS)
                .getAppStatusOperation().apiKey);
    }

    @Test
    public void componentRequestOfEachOperationParsesBack() {
        // The RequestBuilder factories need a running activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent payment = RequestBuilder.payment("till-key", activity).amount(990).tax(19f).id("m-2").buildComponentIntent();
        // A component intent names its target activity class directly rather than relying on a
        // deep link.
        assertEquals("de.valnero.vrpayme.terminal.MainActivity", payment.getComponent().getClassName());
        OperationWrapper parsed = OperationWrapper.parseIntent(payment);
        assertEquals(OperationType.PAYMENT, parsed.getOperationType());
        assertEquals(990, parsed.getPaymentOperation().amount);
        assertEquals("m-2", parsed.id);
        assertEquals(-990, OperationWrapper.parseIntent(RequestBuilder.refund("till-key", activity).amount(990)
                .buildComponentIntent()).getPaymentOperation().amount);
        assertEquals("T-9", OperationWrapper.parseIntent(RequestBuilder.cancellation("till-key", activity).amount(1)
                .identifier("T-9").buildComponentIntent()).getCancellationOperation().identifier);
        assertEquals(OperationType.DATA_CLEARING, OperationWrapper.parseIntent(RequestBuilder.dataClearing("till-key", activity)
                .buildComponentIntent()).getOperationType());
        assertEquals(OperationType.SYNC, OperationWrapper.parseIntent(RequestBuilder.sync("till-key", activity)
                .buildComponentIntent()).getOperationType());
        // the action must match the request code's operation
        assertNull(OperationWrapper.parseIntent(payment.setAction("de.valnero.action.SYNC")));
    }

    @Test
    public void nullGivenToANullableSetterIsSentAsEmpty() {
        // Each null given to a setter passes through the URI and is parsed back as an empty
        // string, never null.
        assertEquals("", OperationWrapper.parseUri(new AppStatusRequestBuilder(settings()).id(null)
                .buildRequestUri("till-key", CALLBACK)).id);
        OperationWrapper payment = OperationWrapper.parseUri(new PaymentRequestBuilder(settings()).amount(100).cashier(null)
                .email(null).userReference(null).id(null).buildRequestUri("till-key", CALLBACK));
        assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(payment.cashier, payment.email, payment.userReference, payment.id));
        assertEquals("", OperationWrapper.parseUri(new CancellationRequestBuilder(settings()).amount(1).identifier("T-9").id(null)
                .buildRequestUri("till-key", CALLBACK)).id);
        assertEquals("", OperationWrapper.parseUri(new DataClearingRequestBuilder(settings()).id(null)
                .buildRequestUri("till-key", CALLBACK)).id);
    }

    private static RequestBuilderException.ReasonType refusal(BaseRequestBuilder builder) {
        // Runs start through a method reference and returns the reason carried by the thrown
        // exception.
        return assertThrows(RequestBuilderException.class, builder::start).reasonType;
    }

    @Test
    public void requestsAreRefusedBeforeAnythingStarts() {
        // The key "YOUR_API_KEY" and a single blank are both refused as invalid keys. Refusal
        // happens in start before any app is contacted, as the settings here have no activity.
        assertEquals(RequestBuilderException.ReasonType.INVALID_API_KEY,
                refusal(new DataClearingRequestBuilder(settings("YOUR_API_KEY", CALLBACK))));
        assertEquals(RequestBuilderException.ReasonType.INVALID_API_KEY, refusal(new SyncRequestBuilder(settings(" ", CALLBACK))));
        // A payment with no amount set is refused for its amount, and a tax of 100 is refused for
        // its tax.
        assertEquals(RequestBuilderException.ReasonType.INVALID_AMOUNT, refusal(new PaymentRequestBuilder(settings())));
        assertEquals(RequestBuilderException.ReasonType.INVALID_TAX,
                refusal(new RefundRequestBuilder(settings()).amount(100).tax(100f)));
        assertEquals(RequestBuilderException.ReasonType.MISSING_IDENTIFIER,
                refusal(new CancellationRequestBuilder(settings()).amount(100)));
        assertEquals(RequestBuilderException.ReasonType.INVALID_CALLBACK_SCHEME,
                refusal(new PaymentRequestBuilder(settings("till-key", "")).amount(100)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty key is refused as soon as the factory is called, before any builder exists.
        assertThrows(IllegalArgumentException.class, () -> RequestBuilder.payment("", activity));
        // the payment app is not installed in this test
        assertThrows(AppNotInstalledException.class, () -> new PaymentRequestBuilder(
                new RequestSettings("till-key", activity, null, DeepLinkType.APP_SCHEME, CALLBACK)).amount(100).start());
    }

    @Test
    public void deepLinkRequestsNeedAValidCallbackAndOperation() {
        // Each callback is URL-encoded and appended as the callbackScheme parameter.
        String payment = "vrpayme://2.9.0/payment?amount=100&callbackScheme=";
        for (String callback : Arrays.asList("kasse://vrpayme", "https://kasse.example/cb", "kasse://")) {
            assertEquals(callback, 100, OperationWrapper.parseUri(Uri.parse(payment + Uri.encode(callback))).amount);
        }
        // Refused: no "://", empty, plain http, and a scheme starting with a digit.
        for (String callback : Arrays.asList("kasse", "", "http://kasse.example", "1kasse://x")) {
            assertNull(callback, OperationWrapper.parseUri(Uri.parse(payment + Uri.encode(callback))));
        }
        // Refused as well are an amount that is not a number, an unknown operation path, and a URI
        // scheme the parser does not accept.
        assertNull(OperationWrapper.parseUri(Uri.parse("vrpayme://2.9.0/payment?amount=abc&callbackScheme=kasse://x")));
        assertNull(OperationWrapper.parseUri(Uri.parse("vrpayme://2.9.0/unknown?callbackScheme=kasse://x")));
        assertNull(OperationWrapper.parseUri(Uri.parse("ftp://2.9.0/sync?callbackScheme=kasse://x")));
        // An https link takes its library version from the version query parameter.
        assertEquals("3.0.0", OperationWrapper.parseUri(Uri.parse("https://pay.example/sync?version=3.0.0&callbackScheme=kasse://x"))
                .getLibVersion());
    }

    @Test
    public void resultIntentOfEachBuilderParsesBack() throws Exception {
        // Each ResponseHandler parse method is given its own request code; a code belonging to
        // another operation is refused, as a later test shows.
        PaymentResult payment = ResponseHandler.parsePaymentResult(36293, Activity.RESULT_OK,
                new PaymentResultBuilder(PaymentResultStatus.SUCCESS).amount(1250).tax(19f).identifier("T-1")
                        .maskedPan("****1234").cardType("CREDIT").cardBrand("VISA").customerReceipt("receipt")
                        .userReference("table 4").buildResultIntent());
        assertEquals(PaymentResultStatus.SUCCESS, payment.status);
        assertEquals(Arrays.asList("1250", "19.0", "T-1", "****1234", "CREDIT", "VISA", "receipt", "table 4"),
                Arrays.asList("" + payment.amount, "" + payment.tax, payment.identifier, payment.maskedPan,
                        payment.cardType, payment.cardBrand, payment.customerReceipt, payment.userReference));
        assertEquals(PaymentResultStatus.SIGNATURE_TIME_OUT, ResponseHandler.parseRefundResult(36297, Activity.RESULT_OK,
                new PaymentResultBuilder(PaymentResultStatus.SIGNATURE_TIME_OUT).amount(1).buildResultIntent()).status);
        assertEquals(CancellationResultStatus.FAILURE, ResponseHandler.parseCancellationResult(36294, Activity.RESULT_OK,
                new CancellationResultBuilder(CancellationResultStatus.FAILURE).buildResultIntent()).status);
        DataClearingResult clearing = ResponseHandler.parseDataClearingResult(36295, Activity.RESULT_OK,
                new DataClearingResultBuilder(DataClearingResultStatus.SUCCESS).dataClearingReceipt("cleared").buildResultIntent());
        assertEquals(DataClearingResultStatus.SUCCESS, clearing.status);
        assertEquals("cleared", clearing.dataClearingReceipt);
        Intent appStatus = new AppStatusResultBuilder(AppStatusResultStatus.NOT_READY).id("m-1").buildResultIntent();
        // The app-status result carries its status as the enum's ordinal under RESPONSE_STATUS and
        // its id under "RESPONSE_ID".
        assertEquals(AppStatusResultStatus.NOT_READY.ordinal(), appStatus.getIntExtra(IntentConstants.RESPONSE_STATUS, -1));
        assertEquals("m-1", appStatus.getStringExtra("RESPONSE_ID"));
    }

    /**
     * syncedStatus is the ordinal of the synced operation's own status enum, decoded according to
     * the sync type.
     */
    private static SyncResult sync(SyncResultBuilder.SyncType type, int syncedStatus) throws Exception {
        return ResponseHandler.parseSyncResult(36296, Activity.RESULT_OK,
                new SyncResultBuilder(SyncResultStatus.SYNC_OPERATION_SUCCEEDED).syncType(type).syncedOperationStatus(syncedStatus)
                        .amount(700).userReference("table 4").dataClearingReceipt("cleared").buildResultIntent());
    }

    @Test
    public void syncResultCarriesTheSyncedOperation() throws Exception {
        // A payment sync fills only paymentResult, with the status decoded from the FAILURE
        // ordinal.
        SyncResult payment = sync(SyncResultBuilder.SyncType.PAYMENT, PaymentResultStatus.FAILURE.ordinal());
        assertEquals(SyncResultStatus.SYNC_OPERATION_SUCCEEDED, payment.status);
        assertEquals(PaymentResultStatus.FAILURE, payment.paymentResult.status);
        assertEquals(700, payment.paymentResult.amount);
        assertEquals("table 4", payment.paymentResult.userReference);
        assertNull(payment.cancellationResult);
        assertEquals("cleared", sync(SyncResultBuilder.SyncType.DATA_CLEARING, 0).dataClearingResult.dataClearingReceipt);
        assertEquals(CancellationResultStatus.NOT_READY, sync(SyncResultBuilder.SyncType.CANCELLATION,
                CancellationResultStatus.NOT_READY.ordinal()).cancellationResult.status);
        // A general sync carries no sub-result.
        SyncResult general = sync(SyncResultBuilder.SyncType.GENERAL, 0);
        assertNull(general.paymentResult);
        assertNull(general.dataClearingResult);
    }

    @Test
    public void callbackUriOfEachBuilder() {
        // The third constructor argument true makes the payment builder write a refund path. The
        // tax defaults to 0.0 even though none was set.
        assertEquals("kasse://vrpayme/refund?status=0&amount=500&identifier=T-1&tax=0.0&id=m-1",
                new PaymentResultBuilder(PaymentResultStatus.SUCCESS, CALLBACK, true).amount(500).identifier("T-1").id("m-1")
                        .buildCallbackUri().toString());
        assertEquals("kasse://vrpayme/cancellation?status=1&id=m-1",
                new CancellationResultBuilder(CancellationResultStatus.FAILURE, CALLBACK).id("m-1").buildCallbackUri().toString());
        // The cleared identifiers are joined with a comma, which appears URL-encoded as %2C.
        assertEquals("kasse://vrpayme/dataClearing?status=0&receipt=r&clearedIdentifiers=T-1%2CT-2",
                new DataClearingResultBuilder(DataClearingResultStatus.SUCCESS, CALLBACK).dataClearingReceipt("r")
                        .clearedIdentifiers(new String[] {"T-1", "T-2"}).buildCallbackUri().toString());
        // syncedOperationType 0 corresponds to SyncType.PAYMENT and is written last, after the
        // synced fields.
        assertEquals("kasse://vrpayme/sync?status=0&syncedOperationStatus=0&amount=700&tax=0.0&userReference=u"
                        + "&syncedOperationType=0",
                new SyncResultBuilder(SyncResultStatus.SYNC_OPERATION_SUCCEEDED, CALLBACK).syncType(SyncResultBuilder.SyncType.PAYMENT)
                        .amount(700).userReference("u").buildCallbackUri().toString());
        assertEquals("kasse://vrpayme/appStatus?status=0&id=m-1",
                new AppStatusResultBuilder(AppStatusResultStatus.READY, CALLBACK).id("m-1").buildCallbackUri().toString());
        // A builder made without a callback scheme cannot build a callback URI.
        assertThrows(IllegalStateException.class,
                () -> new CancellationResultBuilder(CancellationResultStatus.SUCCESS).buildCallbackUri());
    }

    @Test
    public void resultsAreRefusedWhenWrong() {
        Intent ok = new CancellationResultBuilder(CancellationResultStatus.SUCCESS).buildResultIntent();
        // The intent is a valid cancellation result, but the request code is the one used for
        // payments in the round-trip test.
        assertThrows(ResponseHandlerException.class, () -> ResponseHandler.parseCancellationResult(36293, Activity.RESULT_OK, ok));
        // RESULT_CANCELED is refused, and so is an intent with no status.
        assertThrows(ResponseHandlerException.class, () -> ResponseHandler.parseCancellationResult(36294, Activity.RESULT_CANCELED, ok));
        assertThrows(ResponseHandlerException.class, () -> ResponseHandler.parseCancellationResult(36294, Activity.RESULT_OK, new Intent()));
        // 99 is outside the sync status values.
        Intent unknown = new Intent().putExtra(IntentConstants.RESPONSE_STATUS, 99);
        assertThrows(ResponseHandlerException.class, () -> ResponseHandler.parseSyncResult(36296, Activity.RESULT_OK, unknown));
        // A payment result needs an amount, and the card type "GOLD" is refused.
        assertThrows(IllegalStateException.class,
                () -> new PaymentResultBuilder(PaymentResultStatus.SUCCESS).buildResultIntent());
        assertThrows(IllegalStateException.class,
                () -> new PaymentResultBuilder(PaymentResultStatus.SUCCESS).amount(1).cardType("GOLD").buildResultIntent());
    }
}
