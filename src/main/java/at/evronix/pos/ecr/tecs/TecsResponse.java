package at.evronix.pos.ecr.tecs;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.zvt.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A TECS terminal's answer, parsed from its fixed-width frame (the layout TecsClientSimulator
 * writes): length (4), transaction id (20), message type (4), date yyyyMMddHHmmss (14), auth code
 * (9), response code (4) and text (80), card type (2), card number (40, PAN_EXPIRY or a card
 * reference), issuer;brand (40), VU (15), operator (12), serial number (9), original transaction id
 * (20), STAN (6), original STAN (6), filler (3), ECR data (250: TIP=, TOTAL=, TID=, EOD=TOTAL:...),
 * fillers (135), receipt header, receipt footer and bonus data (100 each), filler (20), then the
 * extras block: its length (4, counting itself) and the extras (e.g. EOD_DATA={...}).
 */
public class TecsResponse extends Response {

	private String messageType = "";
	private String originalTransactionId = "";
	private String ecrData = "";
	private String receiptHeader = "";
	private String receiptFooter = "";
	private String bonusData = "";
	private String extras = "";
	private String hardwareTerminalID = "";
	private String clientId = "";
	private boolean diagnosisReturnsDifferentTID = false;
	private int eodCreditCount, eodDebitCount;
	private double eodCreditTotal, eodDebitTotal;

	public TecsResponse(String frame) {
		setTransactionId(field(frame, 4, 20));
		messageType = field(frame, 24, 4);
		try {
			setTransactionDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(field(frame, 28, 14)));
		} catch (ParseException e) {
			setTransactionDate(null);
		}
		setAuthCode(field(frame, 42, 9));
		setResponseCode(field(frame, 51, 4));
		setResponseText(field(frame, 55, 80));
		ResponseCodes rc = ResponseCodes.get(getResponseCode());
		setOk(rc != null && rc.isSuccess());
		// card type: L card present, O mail/telephone order, N a cancellation or capture
		String cardType = field(frame, 135, 2);
		String card = field(frame, 137, 40);
		int sep = card.indexOf('_');
		setPAN(sep < 0 ? card : card.substring(0, sep));
		setExpiry(sep < 0 ? "" : card.substring(sep + 1));
		String issuer = field(frame, 177, 40);
		setBrand(issuer.substring(issuer.lastIndexOf(';') + 1));
		originalTransactionId = field(frame, 253, 20);
		setStan(field(frame, 273, 6));
		ecrData = field(frame, 288, 250);
		receiptHeader = field(frame, 673, 100);
		receiptFooter = field(frame, 773, 100);
		bonusData = field(frame, 873, 100);
		if (frame.length() >= 997)
			extras = frame.substring(997, Math.min(frame.length(), 993 + Integer.parseInt(frame.substring(993, 997))));

		for (String item : ecrData.split(";")) {
			String[] kv = item.split("=", 2);
			if (kv.length < 2)
				continue;
			switch (kv[0].trim().toUpperCase()) {
				case "TIP":
					setTipAmount(Helper.BCDAmountToDouble(kv[1].trim()));
					break;
				case "TOTAL":
					setAmount(Helper.BCDAmountToDouble(kv[1].trim()));
					break;
				case "TID":
					hardwareTerminalID = kv[1].trim();
					break;
				case "EOD":
					// TOTAL:credit count:credit total:debit count:debit total, amounts in cents
					String[] t = kv[1].split(":");
					if (t.length == 5 && t[0].equals("TOTAL")) {
						eodCreditCount = Integer.parseInt(t[1]);
						eodCreditTotal = Helper.BCDAmountToDouble(t[2]);
						eodDebitCount = Integer.parseInt(t[3]);
						eodDebitTotal = Helper.BCDAmountToDouble(t[4]);
					}
					break;
			}
		}
		for (String item : receiptFooter.split(";")) {
			if (item.startsWith("AID: "))
				setApplicationIdentifier(item.substring(5));
			if (item.equals("CTLS"))
				setContactless(true);
		}
		if (!getApplicationIdentifier().isEmpty())
			setCVM(receiptFooter.substring(0, receiptFooter.indexOf(';')));
		// the card type tells a mail/telephone order; a tip in the ECR data a purchase with tip
		if (cardType.equals("O"))
			setTransactionType(TransactionType.MOTO);
		else if (getTipAmount() > 0)
			setTransactionType(TransactionType.PURCHASE_WITH_TIP);
	}

	/** The trimmed field, or "" where the frame is shorter. */
	private static String field(String frame, int start, int length) {
		if (frame.length() <= start)
			return "";
		return frame.substring(start, Math.min(frame.length(), start + length)).trim();
	}

	public String getMessageType() {
		return messageType;
	}

	public String getOriginalTransactionId() {
		return originalTransactionId;
	}

	public String getEcrData() {
		return ecrData;
	}

	public String getExtras() {
		return extras;
	}

	/** The per-brand end-of-day JSON of the extras (what TecsEODHelper parses), or "". */
	public String getEODData() {
		return extras.startsWith("EOD_DATA=") ? extras.substring(9) : "";
	}

	public int getEODCreditCount() {
		return eodCreditCount;
	}

	public double getEODCreditTotal() {
		return eodCreditTotal;
	}

	public int getEODDebitCount() {
		return eodDebitCount;
	}

	public double getEODDebitTotal() {
		return eodDebitTotal;
	}

	/** The receipt header field: for a diagnosis the terminal's network data. */
	public String getReceiptHeader() {
		return receiptHeader;
	}

	/** The receipt footer field: cardholder verification, AID, AC, CVM, RRN (or DNS for a diagnosis). */
	public String getReceiptFooter() {
		return receiptFooter;
	}

	/** The bonus field: for a diagnosis the terminal's hardware and software versions. */
	public String getBonusData() {
		return bonusData;
	}

	/** The TID the terminal reports (TID= of the ECR data), or "". */
	public String getHardwareTerminalID() {
		return hardwareTerminalID;
	}

	public boolean isDiagnosisReturnsDifferentTID() {
		return diagnosisReturnsDifferentTID;
	}

	public void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID) {
		this.diagnosisReturnsDifferentTID = diagnosisReturnsDifferentTID;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public void setTransactionType(TransactionType transactionType) {
		super.setTransactionType(transactionType);
	}

	@Override
	public void setCurrency(String currency) {
		super.setCurrency(currency);
	}

	@Override
	public void setReference(String reference) {
		super.setReference(reference);
	}

	@Override
	public String getCustomerReceipt() {
		return receipt();
	}

	@Override
	public String getMerchantReceipt() {
		return receipt();
	}

	/**
	 * The receipt of a card transaction, one line a "\n": the merchant header, the receipt header,
	 * brand, masked card number, amounts, transaction id, auth code and STAN, the response text and
	 * the receipt footer; "" for an answer without a card.
	 */
	private String receipt() {
		if (getPAN().isEmpty())
			return "";
		List<String> lines = new ArrayList<>(Arrays.asList(getMerchantHeader()));
		addItems(lines, receiptHeader);
		lines.add(getBrand());
		lines.add(StringHelper.maskString(getPAN(), 0, getPAN().length() - 4, '*'));
		lines.add(String.format(Locale.ROOT, "AMOUNT %s %.2f", getCurrency(), getAmount()));
		if (getTipAmount() > 0)
			lines.add(String.format(Locale.ROOT, "TIP %s %.2f", getCurrency(), getTipAmount()));
		lines.add("TXID " + getTransactionId());
		lines.add("AUTH " + getAuthCode() + " STAN " + getStan());
		lines.add(getResponseText());
		addItems(lines, receiptFooter);
		return String.join("\n", lines);
	}

	private static void addItems(List<String> lines, String field) {
		for (String item : field.split(";"))
			if (!item.trim().isEmpty())
				lines.add(item.trim());
	}
}
