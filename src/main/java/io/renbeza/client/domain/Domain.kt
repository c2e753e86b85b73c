/*
 * Exposes Transaction's derived amounts as top-level functions, adds destructuring for Tip and
 * CardToken, and tests whether a refund policy requires linking.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

fun getAmountTip(transaction: Transaction): Amount = transaction.amountTip

fun getAmountWithoutTip(transaction: Transaction): Amount = transaction.amountWithoutTip

fun getAmountSurcharge(transaction: Transaction): Amount = transaction.amountSurcharge

fun getAmountWithoutSurcharge(transaction: Transaction): Amount = transaction.amountWithoutSurcharge

fun getAmountAdded(transaction: Transaction): Amount = transaction.amountAdded

fun getAmountSubtotal(transaction: Transaction): Amount = transaction.amountSubtotal

/**
 * Lets a tip be unpacked as val (amount, employee) = tip; the employee may be null.
 */
operator fun Tip.component1(): Amount = amount

operator fun Tip.component2(): String? = employeeReference

operator fun CardToken.component1(): String = token

/**
 * Declared nullable because the Java getter gives no null guarantee.
 */
operator fun CardToken.component2(): PaymentServiceProvider? = provider

/** Whether refunds must be linked to their payment. */
fun linked(policy: RefundPolicy): Boolean = policy.linked == ClientCompatibility.FULL
