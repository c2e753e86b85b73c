/*
 * Holds one terminal reply. readMessage fills the public fields from the fixed-width part in wire
 * order. setExtraData parses the trailing extra block into reconciliation and end-of-day JSON
 * strings, receipt texts and scan data, which are read through the getters. Code and MessageType
 * group numeric status codes and four-character message type strings.
 */
package at.elteren.smartpos.data;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Response implements Serializable {
	/**
	 * length keeps the four-digit prefix as text. Each of these fields stays null when the reply
	 * was too short to contain it.
	 */
	public String length, msgType, transID;
	public String transactionDateTime;
	public String authorNum, responseCode, responseText, transactionType, cardNum, creditCardIssuer;
	public String VUNum, operatorID, serienNR, origTXID, stan, origStan, svc;
	public String ecrData, exchangeRate, foreignTXAmount;
	public String balanceAmount, merchantName, merchantAddress, receiptHeader, receiptFooter, bonusPoints, exFee;

	/* Data */
	private String reconciliationResponse;
	private String endOfDayResponse;
	private String merchantReceipt;
	private String customerReceipt;
	private String scanData;

	public String getReconciliationResponse() {
		return reconciliationResponse;
	}

	public String getEndOfDayResponse() {
		return endOfDayResponse;
	}

	public String getMerchantReceipt() {
		return merchantReceipt;
	}


	public String getCustomerReceipt() {
		return customerReceipt;
	}

	public String getScanData() {
		return scanData;
	}

	/**
	 * Each marker is checked on its own, so one block can fill several fields. Fields whose marker
	 * is absent keep their previous value, and the two parsers store null when their JSON does not
	 * parse.
	 */
	public void setExtraData(String data) {
		if (data.contains("RECON_DATA=")) {
			reconciliationResponse = ReconciliationParser.parse(data);
		}
		if (data.contains("EOD_DATA=")) {
			endOfDayResponse = EndOfDayParser.parse(data);
		}
		if (data.contains("MERCHANT_RECEIPT=")) {
			// The repeated group lets the capture continue across line breaks, which "." alone
			// does not match, so a multi-line receipt is taken from the opening brace up to a
			// closing brace.
			Pattern p = Pattern.compile("MERCHANT_RECEIPT=\\{((?:.*?\\r?\\n?)*)\\}", Pattern.MULTILINE);
			Matcher m = p.matcher(data);
			if (m.find()) {
				merchantReceipt = m.group(1);
			}
		}
		if (data.contains("CUSTOMER_RECEIPT=")) {
			Pattern p = Pattern.compile("CUSTOMER_RECEIPT=\\{((?:.*?\\r?\\n?)*)\\}", Pattern.MULTILINE);
			Matcher m = p.matcher(data);
			if (m.find()) {
				customerReceipt = m.group(1);
			}
		}
		if (data.contains("SCAN=")) {
			Pattern p = Pattern.compile("SCAN=\\{((?:.*?\\r?\\n?)*)\\}", Pattern.MULTILINE);
			Matcher m = p.matcher(data);
			if (m.find()) {
				scanData = m.group(1);
			}
		}
	}

	public interface Code {
		int TX_WAITING_FOR_CARD = 700;
		int TX_IN_PROGRESS = 701;
		int TX_NOT_IN_PROGRESS = 702;
		int TX_WAITING_FOR_REMOVE_CARD = 703;
		int TX_INITIALSE = 704;
		int TX_FC_WAITING_FOR_CARD = 705;
		int TX_WAS_SENT_WAIT_ON_REMOVE_CARD = 706;
		int TX_CANCELED_WAIT_ON_REMOVE_CARD = 707;
		int SALE = 100;
		int VOID = 110;
		int DATA_EXCHANGE_START = 3001;
		int DATA_EXCHANGE_END = 3002;
		int DATA_EXCHANGE_FAILED = 3003;
	}

	public interface MessageType {
		String STATUS_MESSAGE = "5747";
		String TRANSACTION_RESP = "0002";
		String TERMINA_STATUS = "9043";
	}
}
