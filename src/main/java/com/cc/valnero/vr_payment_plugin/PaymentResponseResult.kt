/*
 * Models one payment transaction result and converts it to and from org.json objects. Every field
 * has a default, so a partial or empty instance can be built. fromJson and toJson share the same
 * twelve keys. errorFlag and available together tell a failure apart from a result that is not yet
 * present.
 */
package com.cc.valnero.vr_payment_plugin

import org.json.JSONObject

/**
 * The result returned by the API with information about the made payment transaction.
 */
data class PaymentResponseResult(

    var amount: Int? = 0,
    var tax: Float? = 0f,
    var identifier: String? = "",
    var cardBrand: String? = "",
    var cardType: String? = "",
    var maskedPan: String? = "",
    var userReference: String? = "",
    var customerReceipt: String? = "",
    var status: String? = "",
    var errorFlag: Boolean = false,
    var errorMessage: String? = "",
    var available: Boolean = false


) {
    /**
     * empty() leaves available false, while failure() sets it true along with errorFlag, so a
     * reader can tell "no result yet" from a failed one.
     */
    companion object {
        fun empty(): PaymentResponseResult {
            return PaymentResponseResult()
        }

        fun failure(errorMessage: String): PaymentResponseResult {
            return PaymentResponseResult(
                errorFlag = true,
                errorMessage = errorMessage,
                available = true
            )
        }
    }

    /**
     * Uses opt getters, so missing keys never throw: {"amount":1250} gives amount 1250, tax 0,
     * strings "" and flags false.
     */
    fun fromJson(json: JSONObject): PaymentResponseResult {
        // Arguments are positional and must follow the constructor's parameter order. The
        // receiver's own fields are not read, so any instance, even empty(), can parse.
        return PaymentResponseResult(
            json.optInt("amount"),
            json.optDouble("tax", 0.0).toFloat(),
            json.optString("identifier"),
            json.optString("cardBrand"),
            json.optString("cardType"),
            json.optString("maskedPan"),
            json.optString("userReference"),
            json.optString("customerReceipt"),
            json.optString("status"),
            json.optBoolean("errorFlag"),
            json.optString("errorMessage"),
            json.optBoolean("available")
        )
    }

    /**
     * Fields holding null are left out rather than written, because JSONObject.put removes the key
     * when given a null value.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("amount", amount)
        json.put("tax", tax)
        json.put("identifier", identifier)
        json.put("cardBrand", cardBrand)
        json.put("cardType", cardType)
        json.put("maskedPan", maskedPan)
        json.put("userReference", userReference)
        json.put("customerReceipt", customerReceipt)
        json.put("status", status)
        json.put("errorFlag", errorFlag)
        json.put("errorMessage", errorMessage)
        json.put("available", available)
        return json
    }

    /**
     * Ignores this instance's fields and writes the same keys as toJson with zero or empty values,
     * so only the two flags and the message vary.
     */
    fun toJsonEmpty(isError: Boolean, isAvailable: Boolean, errorMessage: String): JSONObject {
        val json = JSONObject()
        json.put("amount", 0)
        json.put("tax", 0)
        json.put("identifier", "")
        json.put("cardBrand", "")
        json.put("cardType", "")
        json.put("maskedPan", "")
        json.put("userReference", "")
        json.put("customerReceipt", "")
        json.put("status", "")
        json.put("errorFlag", isError)
        json.put("errorMessage", errorMessage)
        json.put("available", isAvailable)
        return json
    }

    fun toJsonString(): String {
        return toJson().toString()
    }


}
