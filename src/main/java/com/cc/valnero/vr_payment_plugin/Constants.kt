/*
 * Collects the plugin's shared constants: request codes, the API key, a list of tax values, the
 * store link, intent extra keys and the labels that prefix response fields.
 */
package com.cc.valnero.vr_payment_plugin

object Constants {

    const val REQUEST_CODE_PAYMENT = 32554
    const val REQUEST_CODE_REFUND = 32555
    /**
     * A var rather than a const, so it can be reassigned at runtime, and every reader of Constants
     * then sees the new value.
     */
    var API_KEY = "YOUR_API_KEY"

    val TAX_VALUES = arrayOf(0f, 5.5f, 5f, 7f, 10.7f, 16f, 19f)
    const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=de.valnero.vrpayme"

    const val EXTRA_PAYMENT_RESULT = "EXTRA_PAYMENT_RESULT"
    const val EXTRA_PAYMENT_AMOUNT = "EXTRA_PAYMENT_AMOUNT"
    const val EXTRA_PAYMENT_IDENTIFIER = "EXTRA_PAYMENT_IDENTIFIER"

    const val RESPONSE_AMOUNT = "amount\t: "
    const val RESPONSE_TAX = "tax\t: "
    const val RESPONSE_IDENTIFIER = "identifier\t: "
    const val RESPONSE_CARD_BRAND = "cardBrand\t: "
    const val RESPONSE_CARD_TYPE = "cardType\t: "
    const val RESPONSE_MASKED_PAD = "maskedPan\t: "
    const val RESPONSE_USER_REFERENCE = "userReference\t: "
    const val RESPONSE_CUSTOMER_RECEIPT = "customerReceipt\t: "
    const val RESPONSE_STATUS = "status\t:"
    const val RESPONSE_DATA_CLEARING_RECEIPT = "dataClearingReceipt: "
    const val RESPONSE_CLEARED_IDENTIFIERS = "clearedIdentifiers: "

}
