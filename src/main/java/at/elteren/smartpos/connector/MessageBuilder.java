/*
 * Converts a Transaction into the fixed-width text message sent to the terminal, and parses the
 * terminal's fixed-width reply into a Response. buildMessage checks each field against its width
 * and pads it with leading zeros or trailing spaces through fillZeros and fillSpaces. It then
 * joins the fields in a set order and puts a four-digit total length in front. readMessage walks
 * the reply with a running position and cuts each field at its fixed width while both the
 * announced and the received length cover it. Any trailing block that carries its own length
 * prefix is passed to Response.setExtraData.
 */
package at.elteren.smartpos.connector;

import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.TransactionFieldException;

public class MessageBuilder {
	/**
	 * Fields are checked and padded in wire order. ID, msgType and dateTime throw
	 * TransactionFieldException when null or empty. The other fields may be null and then become
	 * all padding. Any field longer than its width throws with the actual and the allowed length,
	 * before anything is built.
	 */
	public static String buildMessage(Transaction transaction) throws TransactionFieldException {
		if (transaction.ID == null || transaction.ID.isEmpty()) {
			throw new TransactionFieldException("ID");
		}
		if (transaction.ID.length() > 20) {
			throw new TransactionFieldException("ID", transaction.ID.length(), 20);
		}
		// Number-like fields are right-aligned with leading zeros, so an ID of "123" becomes
		// seventeen zeros followed by "123".
		String id = MessageBuilder.fillZeros(transaction.ID, 20);

		if (transaction.msgType == null || transaction.msgType.isEmpty()) {
			throw new TransactionFieldException("msgType");
		}
		if (transaction.msgType.length() > 4) {
			throw new TransactionFieldException("msgType", transaction.msgType.length(), 4);
		}
		String msgType = MessageBuilder.fillZeros(transaction.msgType, 4);

		if (transaction.dateTime == null || transaction.dateTime.isEmpty()) {
			throw new TransactionFieldException("dateTime");
		}
		if (transaction.dateTime.length() > 14) {
			throw new TransactionFieldException("dateTime", transaction.dateTime.length(), 14);
		}
		String dateTime = MessageBuilder.fillZeros(transaction.dateTime, 14);

		// A null or empty sourceID is replaced with "01" on the passed transaction itself, so the
		// caller still sees the default after the call.
		if (transaction.sourceID == null || transaction.sourceID.isEmpty()) {
			transaction.sourceID = "01";
		}
		if (transaction.sourceID.length() > 2) {
			throw new TransactionFieldException("sourceID", transaction.sourceID.length(), 2);
		}
		String sourceID = MessageBuilder.fillZeros(transaction.sourceID, 2);

		if (transaction.cardNum != null && transaction.cardNum.length() > 40) {
			throw new TransactionFieldException("cardNum", transaction.cardNum.length(), 40);
		}
		// Text-like fields are left-aligned with trailing spaces, so a null cardNum becomes 40
		// spaces.
		String cardNum = MessageBuilder.fillSpaces(transaction.cardNum, 40);

		if (transaction.cvc2 != null && transaction.cvc2.length() > 4) {
			throw new TransactionFieldException("cvc2", transaction.cvc2.length(), 4);
		}
		String cvc2 = MessageBuilder.fillSpaces(transaction.cvc2, 4);

		if (transaction.amount != null && transaction.amount.length() > 11) {
			throw new TransactionFieldException("amount", transaction.amount.length(), 11);
		}
		String amount = MessageBuilder.fillZeros(transaction.amount, 11);

		if (transaction.currency != null && transaction.currency.length() > 3) {
			throw new TransactionFieldException("currency", transaction.currency.length(), 3);
		}
		String currency = MessageBuilder.fillSpaces(transaction.currency, 3);

		if (transaction.terminalNum != null && transaction.terminalNum.length() > 8) {
			throw new TransactionFieldException("terminalNum", transaction.terminalNum.length(), 8);
		}
		String terminalNum = MessageBuilder.fillZeros(transaction.terminalNum, 8);

		if (transaction.receiptNum != null && transaction.receiptNum.length() > 20) {
			throw new TransactionFieldException("receiptNum", transaction.receiptNum.length(), 20);
		}
		String receiptNum = MessageBuilder.fillZeros(transaction.receiptNum, 20);

		if (transaction.paymentReason != null && transaction.paymentReason.length() > 39) {
			throw new TransactionFieldException("paymentReason", transaction.paymentReason.length(), 39);
		}
		String paymentReason = MessageBuilder.fillSpaces(transaction.paymentReason, 39);

		if (transaction.transPlace != null && transaction.transPlace.length() > 13) {
			throw new TransactionFieldException("transPlace", transaction.transPlace.length(), 13);
		}
		String transPlace = MessageBuilder.fillSpaces(transaction.transPlace, 13);

		if (transaction.authorNum != null && transaction.authorNum.length() > 9) {
			throw new TransactionFieldException("authorNum", transaction.authorNum.length(), 9);
		}
		String authorNum = MessageBuilder.fillSpaces(transaction.authorNum, 9);

		// originInd gets the same defaulting on the transaction object and becomes "0".
		if (transaction.originInd == null || transaction.originInd.isEmpty()) {
			transaction.originInd = "0";
		}
		if (transaction.originInd.length() > 1) {
			throw new TransactionFieldException("originInd", transaction.originInd.length(), 1);
		}
		String originInd = MessageBuilder.fillSpaces(transaction.originInd, 1);

		if (transaction.password != null && transaction.password.length() > 8) {
			throw new TransactionFieldException("password", transaction.password.length(), 8);
		}
		String password = MessageBuilder.fillSpaces(transaction.password, 8);

		if (transaction.ecrdata != null && transaction.ecrdata.length() > 250) {
			throw new TransactionFieldException("userdata", transaction.ecrdata.length(), 250);
		}
		String ecrData = MessageBuilder.fillSpaces(transaction.ecrdata, 250);

		if (transaction.langCode != null && transaction.langCode.length() > 2) {
			throw new TransactionFieldException("langCode", transaction.langCode.length(), 2);
		}
		String langCode = MessageBuilder.fillSpaces(transaction.langCode, 2);

		if (transaction.desCurrency != null && transaction.desCurrency.length() > 3) {
			throw new TransactionFieldException("desCurrency", transaction.desCurrency.length(), 3);
		}
		String desCurrency = MessageBuilder.fillSpaces(transaction.desCurrency, 3);

		if (transaction.receiptLayout != null && transaction.receiptLayout.length() > 2) {
			throw new TransactionFieldException("receiptLayout", transaction.receiptLayout.length(), 2);
		}
		String receiptLayout = MessageBuilder.fillZeros(transaction.receiptLayout, 2);

		if (transaction.txOrigin != null && transaction.txOrigin.length() > 1) {
			throw new TransactionFieldException("txOrigin", transaction.txOrigin.length(), 1);
		}
		String txOrigin = MessageBuilder.fillZeros(transaction.txOrigin, 1);

		if (transaction.personalID != null && transaction.personalID.length() > 50) {
			throw new TransactionFieldException("personalID", transaction.personalID.length(), 50);
		}
		String personalID = MessageBuilder.fillSpaces(transaction.personalID, 50);

		// Reaching this line means every field passed its width check and was padded to exactly
		// that width, so the body is 504 characters:
		// 20+4+14+2+40+4+11+3+8+20+39+13+9+1+8+250+2+3+2+1+50.
		String message = id + msgType + dateTime + sourceID + cardNum + cvc2 + amount + currency + terminalNum + receiptNum + paymentReason + transPlace + authorNum + originInd + password + ecrData + langCode + desCurrency + receiptLayout + txOrigin + personalID;

		// The announced length counts the four-digit prefix itself, so a 504-character body gives
		// 508 and the prefix "0508".
		int length = message.length() + 4;
		String lengthString = MessageBuilder.fillZeros(String.valueOf(length), 4);

		return lengthString + message;
	}

	/**
	 * Reads the four-digit length prefix, so message needs at least four characters, and a
	 * non-numeric prefix makes parseInt throw NumberFormatException to the caller. length is the
	 * smaller of the announced length and the received length. A reply that is cut short, or
	 * shorter than it announces, therefore leaves the later fields null instead of reading past
	 * the end.
	 */
	public static Response readMessage(String message) {
		Response response = new Response();
		int position, lenData;

		response.length = message.substring(0, 4);
		position = 4;
		int announced = Integer.parseInt(response.length);
		int length = Math.min(announced, message.length());

		// each field is read only if both the announced length and the received message cover it, starting from the current position
		if (length >= 24) {
			// The first field starts at position 4, which is why its check uses 24, that is
			// position plus 20.
			response.transID = message.substring(position, position + 20);
			position += response.transID.length();
		}
		if (length >= position + 4) {
			response.msgType = message.substring(position, position + 4);
			position += response.msgType.length();
		}
		if (length >= position + 14) {
			response.transactionDateTime = message.substring(position, position + 14);
			position += response.transactionDateTime.length();
		}
		if (length >= position + 9) {
			response.authorNum = message.substring(position, position + 9);
			position += response.authorNum.length();
		}
		if (length >= position + 4) {
			response.responseCode = message.substring(position, position + 4);
			position += response.responseCode.length();
		}
		if (length >= position + 80) {
			response.responseText = message.substring(position, position + 80);
			position += response.responseText.length();
		}
		if (length >= position + 2) {
			response.transactionType = message.substring(position, position + 2);
			position += response.transactionType.length();
		}
		if (length >= position + 40) {
			response.cardNum = message.substring(position, position + 40);
			position += response.cardNum.length();
		}
		if (length >= position + 40) {
			response.creditCardIssuer = message.substring(position, position + 40);
			position += response.creditCardIssuer.length();
		}
		if (length >= position + 15) {
			response.VUNum = message.substring(position, position + 15);
			position += response.VUNum.length();
		}
		if (length >= position + 12) {
			response.operatorID = message.substring(position, position + 12);
			position += response.operatorID.length();
		}
		if (length >= position + 9) {
			response.serienNR = message.substring(position, position + 9);
			position += response.serienNR.length();
		}
		if (length >= position + 20) {
			response.origTXID = message.substring(position, position + 20);
			position += response.origTXID.length();
		}
		if (length >= position + 6) {
			response.stan = message.substring(position, position + 6);
			position += response.stan.length();
		}
		if (length >= position + 6) {
			response.origStan = message.substring(position, position + 6);
			position += response.origStan.length();
		}
		if (length >= position + 3) {
			response.svc = message.substring(position, position + 3);
			position += response.svc.length();
		}
		if (length >= position + 250) {
			response.ecrData = message.substring(position, position + 250);
			position += response.ecrData.length();
		}
		if (length >= position + 20) {
			response.exchangeRate = message.substring(position, position + 20);
			position += response.exchangeRate.length();
		}
		if (length >= position + 20) {
			response.foreignTXAmount = message.substring(position, position + 20);
			position += response.foreignTXAmount.length();
		}
		if (length >= position + 20) {
			response.balanceAmount = message.substring(position, position + 20);
			position += response.balanceAmount.length();
		}
		if (length >= position + 25) {
			response.merchantName = message.substring(position, position + 25);
			position += response.merchantName.length();
		}
		if (length >= position + 50) {
			response.merchantAddress = message.substring(position, position + 50);
			position += response.merchantAddress.length();
		}
		if (length >= position + 100) {
			response.receiptHeader = message.substring(position, position + 100);
			position += response.receiptHeader.length();
		}
		if (length >= position + 100) {
			response.receiptFooter = message.substring(position, position + 100);
			position += response.receiptFooter.length();
		}
		if (length >= position + 100) {
			response.bonusPoints = message.substring(position, position + 100);
			position += response.bonusPoints.length();
		}
		if (length >= position + 20) {
			response.exFee = message.substring(position, position + 20);
			position += response.exFee.length();
		}
		// When every fixed field is present they end at position 993. A four-digit prefix there
		// gives the length of the extra block including the prefix itself, so "0104" announces 100
		// data characters. A non-numeric prefix returns the response with only the fixed fields
		// filled.
		if (length >= position + 4) {
			try {
				lenData = Integer.parseInt(message.substring(position, position + 4)) - 4;
				position += 4;
			}
			catch (NumberFormatException e) {
				return response;
			}
		}
		else {
			// Without room for the prefix, lenData is 0 and the extra block is skipped.
			lenData = 0;
		}
		// The extra block is taken only when the announced length covers it. If fewer characters
		// arrived than announced, whatever follows the prefix is passed on instead.
		if (announced >= position + lenData && lenData > 0) {
			if (message.length() >= position + lenData) {
				response.setExtraData(message.substring(position, position + lenData));
			}
			else {
				response.setExtraData(message.substring(position));
			}
		}

		return response;
	}

	/**
	 * Prepends "0" until s has exactly len characters, treating null as empty; fillZeros("42", 4)
	 * gives "0042". The loop only adds characters, so s must not already be longer than len, which
	 * is why every caller checks the width first.
	 */
	private static String fillZeros(String s, final int len) {
		if (s == null) {
			s = "";
		}
		StringBuilder sz = new StringBuilder(s);
		while (sz.length() != len) {
			sz = new StringBuilder("0" + sz.toString());
		}
		return sz.toString();
	}

	/**
	 * Appends spaces until s has exactly len characters, treating null as empty; fillSpaces("AB",
	 * 4) gives "AB  ". As with fillZeros, s must not already be longer than len.
	 */
	private static String fillSpaces(String s, final int len) {
		if (s == null) {
			s = "";
		}
		StringBuilder sz = new StringBuilder(s);
		while (sz.length() != len) {
			sz = new StringBuilder(sz.toString() + " ");
		}
		return sz.toString();
	}
}
