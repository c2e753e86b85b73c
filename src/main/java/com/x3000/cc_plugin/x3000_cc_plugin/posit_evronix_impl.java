/*
 * Builds softpos deep-link URIs for service and payment operations and starts them with
 * startActivityForResult under the plugin's posit request code. When the returned Intent comes
 * back, setIntentResponse turns its extras into a PositResponse held in result, or sets
 * errorOccured and errorText instead. getResult then serializes that response to JSON. Callers set
 * shareAndroid, showResult, receiptType, terminalId and isRefundable before launching, because
 * both request builders read these fields.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public class posit_evronix_impl {
    Intent intent;
    Activity activity;
    boolean shareAndroid;
    boolean showResult;
    String receiptType;
    boolean isAvailable;
    String terminalId;
    boolean errorOccured;
    String errorText;
    private int transType = 1;
    boolean isRefundable;

    public posit_evronix_impl(Activity activity) {
        this.activity = activity;
    }

    public enum EvronixSoftPosScreens {
        home,
        transactions,
        payment,
        service,
        options
    }

    /**
     * Each constant's name, as returned by toString, is sent unchanged as the serviceOperation
     * query value, so renaming a constant changes the request.
     */
    public enum EvronixServiceType {
        CREATE_TID,
        DELETE_TID,
        TOTAL_RESET,
        LAST_PAYMENT_RESULT,
        PAYMENT_RESULT,
        PAYMENT_LIST
    }

    public enum EvronixPaymentType {
        PAYMENT,
        REVERSAL
    }

    void service(EvronixServiceType type)
    {
        // The same current date is sent as both fromDate and toDate, so the requested range covers
        // only today.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("softpos").authority("service")
                .appendQueryParameter("callerPackage", "com.PELNEDOR.MobileKasse")
                .appendQueryParameter("gtID", "SOFT")
                .appendQueryParameter("serviceOperation", type.toString())
                .appendQueryParameter("shareAndroid", shareAndroid+"")
                .appendQueryParameter("fromDate", date)
                .appendQueryParameter("toDate", date)
                .appendQueryParameter("showResult", showResult+"")
                .appendQueryParameter("receiptType", "[\"" + receiptType + "\"]");


        Log.d("Posit Transaction", "Starting service intent");
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.setFlags(0);

        activity.startActivityForResult(intent, X3000CcPlugin.PICK_POSIT_RESULT_CODE);

    }

    /**
     * Unlike service, the receiptType parameter here shadows the field, so the field is ignored
     * for payments.
     */
    void payment(EvronixPaymentType type, long amount, String currency, String onlineId, String receiptType, boolean confirmOperation) {
        isAvailable = false;
        Uri.Builder builder = new Uri.Builder();
        // Replaces any earlier response before launching, so getResult called before the reply
        // arrives serializes this fresh object rather than a stale one.
        result = new PositResponse();
        builder.scheme("softpos").authority("payment")
                .appendQueryParameter("callerPackage", "com.PELNEDOR.MobileKasse")
                .appendQueryParameter("gtID", "SOFT")
                .appendQueryParameter("paymentType", type.toString())
                .appendQueryParameter("terminalId", terminalId)
                .appendQueryParameter("currency", currency)
                .appendQueryParameter("amount", amount + "")
                .appendQueryParameter("onlineID",  onlineId + "")
                .appendQueryParameter("shareAndroid", shareAndroid + "")
                .appendQueryParameter("confirmOperation", confirmOperation + "")
                .appendQueryParameter("showResult", showResult + "")
                .appendQueryParameter("receiptType", "[\"" + receiptType + "\"]")
                .appendQueryParameter("isRefundable", isRefundable + "");

        Log.d("Posit Transaction", "Starting transaction intent");
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.setFlags(0);

        activity.startActivityForResult(intent, X3000CcPlugin.PICK_POSIT_RESULT_CODE);

    }

    PositResponse result;

    /**
     * Serializes whatever result currently holds; if setIntentResponse returned early on an error,
     * this is the object created by payment.
     */
    String getResult()
    {
        return new Gson().toJson(result);
    }

    /**
     * Returns true as soon as any listed package is found; an empty array gives false.
     */
    private boolean isPackageInstalled(String[] packagenames, PackageManager packageManager) {
        boolean found = false;
        for(String packagename : packagenames)
        {
            try {
                packageManager.getPackageInfo(packagename, 0);
                found = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
            }
        }

        return found;
    }

    /**
     * Checks run in order: a non-zero resultCode, then missing extras, then the SoftPos app not
     * installed. Each sets errorOccured and errorText and returns before result is built.
     */
    void setIntentResponse(Intent intent) {
        this.intent = intent;

        int resultCode = intent.getIntExtra("resultCode", 0);
        if(resultCode != 0)
        {
            errorText = "Allgemeiner Fehler bei der Transaktion!";
            errorOccured = true;
            return;
        }

        String actionCode = intent.getStringExtra("actionCode");
        String desc = intent.getStringExtra("desc");
        String errorCode = intent.getStringExtra("errorCode");
        // A returned intent without extras is recorded as an error. A missing "resultCode" extra
        // still reaches this check, because it reads as 0 above.
        if (intent.getExtras() == null) {
            errorText = handleError("NO_EXTRA");
            errorOccured = true;
            return;
        }

        PackageManager packageManager = activity.getPackageManager();
        // The check passes if either the debug or the release package name is installed.
        if(!isPackageInstalled(new String[] { "eu.sia.demo.softposdemo.debug", "eu.sia.softpos" },packageManager ))
        {
            errorOccured = true;
            errorText = "SoftPos App nicht installiert!";
            return;
        }

        ArrayList<String> arrayList = intent.getStringArrayListExtra("transactionDetails");
        // Only reached on success, so the fields below are set only for a zero resultCode with
        // extras present.
        result = new PositResponse();
        result.resultCode = resultCode;
        result.desc = desc;
        result.actionCode = actionCode;
        result.errorCode = errorCode;
        result.transactionDetails = arrayList;
        result.isAvailable = true;
    }
    /**
     * Returns the code followed by a German message, for example "CANCELED" gives "CANCELED
     * Vorgang wurde abgebrochen!". An unknown code keeps the default text. A null code makes the
     * string switch throw NullPointerException, which is caught, so the method returns "null"
     * followed by the default text.
     */
    public static String handleError(String errorCode) {
        String text = "Unbestimmter Fehler bei der Transaktion";

        try {
            switch (errorCode) {
                case "NOT_SUPPORTED":
                    text = "Gutschrift wird nicht unterstützt";
                    break;
                case "EXECPTION":

                    text = "Fehler bei Antwort, bitte Transaktion kontrollieren!";
                    break;
                case "CANCELED":
                // A missing-extras response is reported with the same text as a cancellation.
                case "NO_EXTRA":
                    text = "Vorgang wurde abgebrochen!";
                    break;

                case "ERROR":
                    text = "Allgemeiner Fehler bei der Transaktion!";
                    break;
                case "LAST_TRX":
                    text = "Letzte Transaktion war nicht erfolgreich! Bitte Zahlung nochmals durchführen!";
                    break;
            }
        } catch (Exception ex) {

        }

        return errorCode + " " + text;

    }
}
