/*
 * Each row gives a label whose first word is the sample class, the constructor tokens, settings as
 * "key=value" pairs separated by ";", and text that one logged line must contain. Labels with more
 * words run the same sample under other settings. sampleLogs parses the row and hands it to
 * SampleRunner.run.
 */
package io.renbeza.client.samples

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters

/**
 * Each sample run through the runner against the Renbeza app stand-in: its success, and the
 * failure (or fallback) the app's configuration causes where the sample handles one.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class SamplesTest(private val job: String, private val args: String, private val settings: String, private val expected: String) {

    /**
     * The rows use SampleRunner's token forms: "12.50" becomes 1250 minor units of EUR,
     * "TIP_AMOUNT:emp7" a Tipping of variant TIP_AMOUNT for employee emp7, "2:..." a Scheme with
     * id 2, and "null" a null argument. The other words fill booleans, enums or text in
     * constructor order.
     */
    companion object {
        @JvmStatic
        @Parameters(name = "{0}")
        fun jobs(): List<Array<String>> = listOf(
                arrayOf("CapabilitiesPrinter", "", "", "Supported application ids:       2 = "),
                arrayOf("PaymentWithDccPayment", "12.50 true with", "", "Processed payment with dcc with changed currency: (USD, EUR)"),
                arrayOf("PaymentWithDccPayment fails on an old SDK", "12.50 true with", "sdk.minVersion=40", "-> incompatible Renbeza SDK: 31: Failure(200"),
                arrayOf("PaymentWithSurchargePayment", "10.00 true with", "", "- Surcharge amount:            0.20 EUR"),
                arrayOf("PaymentWithSurchargePayment fails unconfirmed", "10.00 true with", "policy.surcharge.confirmation=true;cardholder.surcharge=decline",
                        "failure: 1610 -> surcharge not confirmed"),
                arrayOf("PaymentWithDccAndSupportabilityPayment", "12.50 true with", "", "*does* support dcc, transaction will continue *with* dcc"),
                arrayOf("PaymentWithDccAndSupportabilityPayment goes on without dcc", "12.50 true with", "policy.dcc=NONE",
                        "Processed payment with dcc with same currency: (null, EUR) -> dcc not chosen by card holder"),
                arrayOf("PaymentWithDccAndSurchargePurchaseParametersPayment", "12.50 true FULL FULL true with with", "",
                        "Processed payment with dcc with changed currency and with surcharge: (USD, EUR)"),
                arrayOf("PaymentWithDccAndSurchargePurchaseParametersPayment fails without dcc", "12.50 true FULL FULL true with with", "policy.dcc=NONE",
                        "-> dcc not supported: Failure(1700"),
                arrayOf("PaymentTransactionWithTipping", "10.00 TIP_AMOUNT:emp7 with", "", "- Employee:           emp7"),
                arrayOf("LoyaltyPayment", "20.00 TIP_AMOUNT x", "", "- Amount final:       11.00 EUR"),
                arrayOf("LoyaltyPaymentSample", "20.00 2:Mastercard", "", "Loyalty token: {\"token\":\"LT-0011-RQ-1\""),
                arrayOf("LoyaltyPaymentWithSurcharge", "20.00 true x", "", "- Final amount:                10.20 EUR"),
                arrayOf("LoyaltyPaymentWithSurcharge fails unconfirmed", "20.00 true x", "policy.surcharge.confirmation=true;cardholder.surcharge=decline",
                        "failure: 1610 -> surcharge not confirmed"),
                arrayOf("LoyaltyPaymentWithProcessingUpdates", "20.00 null", "", "Loyalty payment processing completed in Renbeza, but request is still processing"),
                arrayOf("LoyaltyPaymentWithStoreCard", "30.00 ALWAYS x", "", "Provider:   RENBEZA-PSP"),
                arrayOf("LoyaltyPaymentWithStoreCard fails where the PSP stores no card", "30.00 ALWAYS x", "psp.storeCard=false",
                        "failure: 1500 -> card not supported by payment service provider"),
                arrayOf("LoyaltyPaymentWithDcc", "20.00 null true with", "", "Processed loyalty payment with dcc with changed currency: (USD, EUR)"),
                arrayOf("LoyaltyPaymentWithDcc pays without loyalty", "20.00 null true with", "policy.loyalty=NONE",
                        "Processed payment with dcc with changed currency: (USD, EUR)"),
                arrayOf("LoyaltyPaymentWithPosReferenceNumber", "20.00 null POS-42", "", "with pos reference number: Request(RQ-1, LoyaltyPaymentWithPosReferenceNumber, COMPLETED) -> POS-42 = "),
                arrayOf("LoyaltyPaymentWithApplicationIdsAndCardSelectionSample", "20.00 1:Visa", "", "some card locales supported, using en_GB"),
                arrayOf("LoyaltyPaymentWithDccAndSurchargePurchaseParametersSample", "20.00 2:Mastercard true FULL FULL true with with", "",
                        "Processed loyalty payment with dcc with changed currency and with surcharge"),
                arrayOf("LoyaltyPaymentWithDccAndSurchargePurchaseParametersSample fails without dcc", "20.00 2:Mastercard true FULL FULL true with with",
                        "policy.dcc=PARTIAL", "-> dcc not available: Failure(1720"),
                arrayOf("RefundTransactionWithDcc", "7.00 true with", "", "Processed refund with dcc with changed currency: (USD, EUR)"),
                arrayOf("RefundTransactionWithDcc fails in a currency the terminal has not", "7.00 true with", "currencies=CHF",
                        "-> other failure: Failure(1110"),
                arrayOf("RefundTransactionWithDccAndSupportability", "7.00 true with", "", "Processed refund with dcc with changed currency"),
                arrayOf("RefundTransactionWithDccRefundParameters", "7.00 true with", "", "Processed refund with dcc with changed currency"),
                arrayOf("RefundTransactionWithDccRefundParameters fails on an old SDK", "7.00 true with", "sdk.minVersion=40",
                        "-> incompatible Renbeza SDK: 31: Failure(200"))
    }

    /**
     * Settings are written to the app before the client connects, so rows that set policy.dcc=NONE
     * or currencies=CHF meet the configured app from the start.
     */
    @Test
    fun sampleLogs() {
        // The label is cut at its first space to get the class name. Settings keys and values are
        // kept as written, without trimming, so spaces around "=" or ";" would become part of
        // them.
        val lines = SampleRunner.run(job.substringBefore(" "), args.split(" ").filter { it.isNotEmpty() },
                settings.split(";").filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") })
        // An expected text only has to appear inside some line, so a fragment such as
        // "Failure(200" matches the start of a longer failure text; on a miss, the message lists
        // every logged line.
        assertTrue(lines.joinToString("\n"), lines.any { it.contains(expected) })
    }
}
