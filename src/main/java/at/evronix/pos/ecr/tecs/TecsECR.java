/*
 * Holds the fields of one TECS payment request, turns them into a single fixed-width text message
 * with generate(), and maps a raw reply into a Response with getResponse. Callers set the message
 * type, amount, currency, terminal and references through the setters, then call generate(). The
 * constructor has already stamped a date and an id derived from it. generate() also writes state
 * back: it may change the origin identifier and, for a tip, replace ecrData.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.Response;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class TecsECR {

	/*
	 * Request:
	 */
	String receiptNumber = "", ecrData = "";
	/**
	 * Must stay all digits within long range, since generate() parses it and zero-pads it to 20
	 * digits.
	 */
	String transactionId;
	String password, cardNumber;
	TecsMessageType msgType;
	TecsTxOriginIdentifier txoriginidentifier;
	/**
	 * Sent as 8 zero-padded digits and compared with the terminal id a reply reports.
	 */
	long terminal;
	double amount;
	/**
	 * Must be exactly three characters. generate() writes it twice and rejects any other length.
	 */
	String currency;
	double tip;
	Date transactionDate;
	String originalTransactionId;

	String paymentReason = "", transactionPlace = "", authorizationNumber = "";
	/**
	 * Parsed as an integer by generate() and sent as two digits, so a non-numeric value makes the
	 * build fail.
	 */
	String srcid = "01";
	String language = "EN";

	public TecsECR() {
		this.transactionDate = new Date();
		// The digits 0000 are literal text, followed by date, time and milliseconds, so the id is
		// numeric and starts with four zeros.
		SimpleDateFormat sdf = new SimpleDateFormat("0000yyyyMMddHHmmssSS");
		this.transactionId = sdf.format(transactionDate);
		this.txoriginidentifier = TecsTxOriginIdentifier.FACE2FACE;
	}

	public String getSrcid() {
		return srcid;
	}
	public void setSrcid(String srcid) {
		this.srcid = srcid;
	}

	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber= cardNumber;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public Response getResponse(String rowResponse) {
		TecsResponse response = new TecsResponse(rowResponse);
		// A zero amount or tip in the reply counts as missing and is replaced by the request
		// value.
		if(0==response.getAmount())
			response.setAmount(getAmount());
		if(0==response.getTipAmount())
			response.setTipAmount(getTip());
		response.setCurrency(getCurrency());
		response.setTerminal(""+getTerminal());
		// Leading zeros are stripped before comparing, so a reply id of 00001234 matches terminal
		// 1234. An absent or empty id raises no flag.
		if(null!=response.getHardwareTerminalID() && !response.getHardwareTerminalID().isEmpty() && !response.getHardwareTerminalID().replaceFirst("^0+", "").equals(""+getTerminal())) {
			response.setDiagnosisReturnsDifferentTID(true);
		}
		// XXX set other fields
		response.setReference(getReceiptNumber());
		response.setClientId(getSrcid());
		response.setLanguage(getLanguage());
		return response;
	}

	public String generate() {
		String payload = "";

		try {
			// transactionId must be all digits and fit in a long. Otherwise generate() throws.
			payload = payload + String.format("%020d", Long.parseLong(transactionId));
			// msgType must be set before this call. A null type fails here and leaves as
			// IllegalArgumentException.
			payload = payload + msgType.getCode();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			payload = payload + sdf.format(transactionDate);

			payload = payload + String.format("%02d", Integer.valueOf(getSrcid())); // SRCID

			boolean bAddSpaces = true;
			String bHeaderType = "2";
			// The branches are tested in order, so a card number wins over the message type and
			// marks even a capture or cancellation as MOTO.
			if (!StringHelper.isNullOrEmpty(cardNumber)) {
				setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
				payload = payload + String.format("%1$-40s", cardNumber);
				bAddSpaces = false;
			} else if (msgType.equals(TecsMessageType.CAPTURE)) {
				setTxOriginIdentifier(TecsTxOriginIdentifier.CAPTURE);
				payload = payload + String.format("%1$-40s", "TXID" + originalTransactionId);
				bAddSpaces = false;
			} else if (msgType.equals(TecsMessageType.GRATUITY)) {
				payload = payload + String.format("%1$-40s", "TXID" + originalTransactionId);
				bAddSpaces = false;
			} else if (msgType.equals(TecsMessageType.CANCELLATION)) {
				payload = payload + String.format("%1$-40s", "TXID" + originalTransactionId);
				bAddSpaces = false;
			} else if (msgType.equals(TecsMessageType.GET_TRANSACTION_DETAILS)) {
				setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
			} else if (msgType.equals(TecsMessageType.CREDIT_NOTE) && !StringHelper.isNullOrEmpty(originalTransactionId)) {
				setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
				// Example: original id 123, srcid 01 and terminal 42 give
				// TXID00000000000000000123_01_00000042. That is 36 characters, padded to 40.
				String formattedStringToBeWithoutBlanks = String.format("TXID%1$20s_%2$2s_%3$8s", originalTransactionId, srcid, terminal).replace(' ', '0');
				payload = payload + String.format("%1$-40s", formattedStringToBeWithoutBlanks);
				bAddSpaces = false;
			} else {
				// wenn 0 --> AVT
				if (msgType.equals(TecsMessageType.PURCHASE) && this.getAmount() == 0D) {
					setTxOriginIdentifier(TecsTxOriginIdentifier.AVT);
				}
				// Only this fallback sends header type 0. Every other branch, including
				// GET_TRANSACTION_DETAILS, keeps 2.
				bHeaderType = "0";
			}

			// Branches that wrote no 40-character reference field get 40 blanks instead, so the
			// later fields keep their offsets.
			if (bAddSpaces) {
				payload = payload + "                                        ";
			}

			// space filler
			payload = payload + "    ";
			// the transmitted amount includes the tip
			double total = new BigDecimal(amount).add(BigDecimal.valueOf(tip)).doubleValue();

			DecimalFormat df = new DecimalFormat("00000000000");
			// DecimalFormat rounds to whole cents, half-even. For example, amount 12.50 plus tip
			// 1.00 gives 1350, sent as 00000001350.
			payload = payload + df.format(total * 100);
			if (getTip() > 0) {
				// Any ecrData set earlier is replaced. A tip of 2.35 becomes TIP=235;.
				setEcrData("TIP=" + (int) Math.round(getTip() * 100) + ";");
			}
			// A null currency also fails here. The catch below turns either case into
			// IllegalArgumentException.
			if (3 != currency.length())
				throw new Exception("Invalid length for currency field! Must be 3 chars.");
			payload = payload + currency;
			df = new DecimalFormat("00000000");
			payload = payload + df.format(Long.valueOf(terminal));
			// These widths pad but never cut, so a longer value pushes every later field out and
			// lengthens the message.
			payload = payload + String.format("%-20s", receiptNumber);
			payload = payload + String.format("%-39s", paymentReason);			// purpose
			payload = payload + String.format("%-13s", transactionPlace);		// merchant name ...?
			payload = payload + String.format("%-9s", authorizationNumber);		// "only TCAE system"
			payload = payload + bHeaderType;									// CODEVER
			payload = payload + String.format("%-8s", password);
			payload = payload + String.format("%-250s", ecrData);
			
			payload = payload + language;
			payload = payload + currency;
			payload = payload + "01";

			payload = payload + this.txoriginidentifier.getCode();
			payload = payload + String.format("%-50s", "");

			// prefix the message with its total length including the 4 length digits
			df = new DecimalFormat("0000");
			// The length counts its own four digits. For example, a 600-character body gets the
			// prefix 0604.
			int messageLength = payload.length() + 4;
			payload = df.format(messageLength) + payload;

		} catch (Exception e) {
			// Changes made before the failure, such as a new origin identifier, stay on the
			// object.
			throw new IllegalArgumentException("Can't build the TECS message: " + e.getMessage(), e);
		}

		return payload;
	}

	public TecsMessageType getMsgType() {
		return msgType;
	}

	public void setMsgType(TecsMessageType msgType) {
		this.msgType = msgType;
	}

	public TecsTxOriginIdentifier getTxOriginIdentifier() {
		return txoriginidentifier;
	}

	public void setTxOriginIdentifier(TecsTxOriginIdentifier toi) {
		this.txoriginidentifier = toi;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double d) {
		this.amount = d;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double d) {
		this.tip = d;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currencyIsoCode) {
		this.currency = currencyIsoCode;
	}

	public long getTerminal() {
		return terminal;
	}

	public void setTerminal(long l) {
		this.terminal = l;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getPaymentReason() {
		return paymentReason;
	}

	public void setPaymentReason(String paymentReason) {
		this.paymentReason = paymentReason;
	}

	public String getTransactionPlace() {
		return transactionPlace;
	}

	public void setTransactionPlace(String transactionPlace) {
		this.transactionPlace = transactionPlace;
	}

	public String getAuthorizationNumber() {
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber) {
		this.authorizationNumber = authorizationNumber;
	}

	public String getEcrData() {
		return ecrData;
	}

	/**
	 * generate() overwrites this whenever a tip is set.
	 */
	protected void setEcrData(String ecrData) {
		this.ecrData = ecrData;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOriginalTransactionId() {
		return originalTransactionId;
	}

	public void setOriginalTransactionId(String originalTransactionId) {
		this.originalTransactionId = originalTransactionId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
