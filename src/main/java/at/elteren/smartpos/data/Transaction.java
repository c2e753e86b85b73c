package at.elteren.smartpos.data;

import java.io.Serializable;

/**
 * A request to the payment app; MessageBuilder lays its fields out in this order, with their
 * widths. Fields left null are sent as zeros or spaces.
 */
public class Transaction implements Serializable {
	public String ID, msgType, dateTime, sourceID;
	public String cardNum, cvc2, amount, currency, terminalNum, receiptNum;
	public String paymentReason, transPlace, authorNum, originInd, password, ecrdata;
	public String langCode, desCurrency, receiptLayout, txOrigin, personalID;
}
