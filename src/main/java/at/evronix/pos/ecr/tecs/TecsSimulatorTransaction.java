package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.zvt.Helper;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class TecsSimulatorTransaction {
	private static ILogger log;
    private String cardBrand;
	private String language = "";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private String transactionId = "";
	private String originalTransactionId = "";
	private String authorizationNumber = "";
	private String transactionSourceId = "";
	private Double amount = 0.0;
	private Double tipAmount = amount;
	private String currency = "";
	private String tid = "";
	private String receiptNo = "";
	private String transactionOriginIndicator = "";
	private String password = "";
	private String stan = "000000";
	private String operatorId = "";
	private String txType = "";
	private String authCode = "";
	private String originalStan = "000000";
	private String cardNumber = "";
	private String cardIssuer = "";
	private String vu = "";
	private String serialNo = "";
	private String ecrData = ";";
	private String aid = "";
	private String ac = "";
	private String cvm = "";
	private String rrn = "";
	private boolean ctls = false;
    private String receiptHeader = "";
    private String receiptFooter = "";
    private String bonusPoints = "";
    private ResponseCodes rc;
	private boolean isProcessed = false;
	private String extras = "";

	private TecsTxOriginIdentifier transactionOriginIdentifier;
	private TecsMessageType messageType;
	private Date transactionDateTime;
	private String cardHolderAuthentication;

	public TecsSimulatorTransaction(TecsSimulatorTransaction tx) {
		language = tx.getLanguage();
		transactionOriginIdentifier = tx.getTransactionOriginIdentifier();
		transactionId = tx.getTransactionId();
		originalTransactionId = tx.getOriginalTransactionId();
		messageType = tx.getMessageType();
		transactionDateTime = tx.getTransactionDateTime();
		authorizationNumber = tx.getAuthorizationNumber();
		transactionSourceId = tx.getTransactionSourceId();
		amount = tx.getAmount();
		tipAmount = tx.getTipAmount();
		currency = tx.getCurrency();
		tid = tx.getTid();
		receiptNo = tx.getReceiptNo();
		transactionOriginIndicator = tx.getTransactionOriginIndicator();
		password = tx.getPassword();
		stan = tx.getStan();
		txType = tx.getTxType();
		authCode = tx.getAuthCode();
		originalStan = tx.getOriginalStan();
		isProcessed = tx.isProcessed();
		cardNumber = tx.getCardNumber();
		cardIssuer = tx.getCardIssuer();
		vu = tx.getVu();
		serialNo = tx.getSerialNo();
		ecrData = tx.getEcrData();
		cardHolderAuthentication = tx.getCardHolderAuthentication();
		aid = tx.getAid();
		ac = tx.getAc();
		cvm = tx.getCvm();
		rrn = tx.getRrn();
		ctls = tx.isCtls();
		operatorId = tx.getOperatorId();
		extras = tx.getExtras();
		cardBrand = tx.getCardBrand();
	}

	public TecsSimulatorTransaction(String request) {
		log = LogManager.getLogger();
		log.debug("Parsing TecsClient request");
		int realDataLenght = 0;
		int expectedDataLength = 0;
		boolean signature = false;
		try {
			expectedDataLength = Integer.parseInt(request.substring(0, 4));
			realDataLenght = request.length();
			signature = request.substring(request.length() - 1, request.length()).equals('\u0000') ? true : false;
		} catch (NumberFormatException e) {
			log.warn("Error during parsing length field for request: " + request);
			throw new IllegalArgumentException("Error during parsing length field for request: " + request);
		}
		if (signature)
			realDataLenght++;
		if (expectedDataLength != realDataLenght) {
			log.warn("Message length field is wrong! - expected legth: " + realDataLenght + " message length: "
					+ expectedDataLength);
			throw new IllegalArgumentException("Message length field is wrong!");
		} else {
			if (expectedDataLength != 508) {
				log.warn("According to the specification message length has to be 508!");
				throw new IllegalArgumentException("According to the specification message length has to be 508!");
			}
		}
		transactionId = request.substring(4, 24);
		messageType = TecsMessageType.get(request.substring(24, 28));
		try {
			transactionDateTime = sdf.parse(request.substring(28, 42));
		} catch (ParseException e) {
			log.info("Try formatting transaction date: " + e.getMessage());
		}
		transactionSourceId = request.substring(42, 44);
		String cardData = request.substring(44, 84);
		if (this.messageType == TecsMessageType.CANCELLATION) {

			if (!cardData.substring(0, 4).equals("TXID"))
				throw new IllegalArgumentException(
						"For cancel original transaction id is required in this format -> TXID{origninalTxID} 40AN!");
			originalTransactionId = cardData.substring(4).trim();
		}
		if (this.messageType == TecsMessageType.PURCHASE || this.messageType == TecsMessageType.CREDIT_NOTE) {
			if (cardData.substring(0, 3).equals("REF")) {
				this.cardNumber = cardData.trim();
			}
		}
		if (!cardData.trim().isEmpty())
			log.info("Cardnumber is not processed!");
		if (!request.substring(84, 88).trim().isEmpty()) {
			log.info("CVC is not processed!");
		}
        amount = (Double.parseDouble(request.substring(88, 99)) / 100);
		currency = request.substring(99, 102);
		tid = request.substring(102, 110);
		receiptNo = request.substring(110, 130);
		if (!request.substring(130, 169).trim().isEmpty())
			log.info("payment reason is not processed!");
		if (!request.substring(169, 182).trim().isEmpty())
			log.info("transaction place is not processed!");
		authorizationNumber = request.substring(182, 191);
		transactionOriginIndicator = request.substring(191, 192);
		password = request.substring(192, 200);
		String requestEcrData = request.substring(200, 450);
		if (!requestEcrData.trim().isEmpty()) {
			for (String keyValue : requestEcrData.split(";")) {
				if (keyValue.toUpperCase().startsWith("TIP"))
					try {
						this.setTipAmount(Helper.BCDAmountToDouble(keyValue.split("=")[1]));
					} catch (Exception e) {
						log.debug("Can't parse TIP " + e);
					}
			}
			requestEcrData.startsWith("TIP");
		}
		language = request.substring(450, 452);
		if (!request.substring(452, 455).equals(currency))
			log.info("Only EUR can be processed!");
		if (!request.substring(455, 457).trim().isEmpty()) {
			log.info("receipt layout is not processed!");
		}
		transactionOriginIdentifier = TecsTxOriginIdentifier.get(request.substring(457, 458));
		if (transactionOriginIdentifier.equals(TecsTxOriginIdentifier.CAPTURE))
			setMessageType(TecsMessageType.CAPTURE);
		if (!request.substring(458, 508).trim().isEmpty())
			log.info("personal id is not processed!");
	}

	public TecsSimulatorTransaction(String transactionId, TecsMessageType messageType) {
		this.transactionId = transactionId;
		this.messageType = messageType;
		this.transactionDateTime = new Date();

	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public TecsTxOriginIdentifier getTransactionOriginIdentifier() {
		return transactionOriginIdentifier;
	}

	public void setTransactionOriginIdentifier(TecsTxOriginIdentifier transactionOriginIdentifier) {
		this.transactionOriginIdentifier = transactionOriginIdentifier;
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

	public TecsMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(TecsMessageType messageType) {
		this.messageType = messageType;
	}

	public Date getTransactionDateTime() {
		return transactionDateTime;
	}

	public void setTransactionDateTime(Date transactionDateTime) {
		this.transactionDateTime = transactionDateTime;
	}

	public String getFormattedTransactionDateTime() {
		return sdf.format(transactionDateTime);
	}

	public String getAuthorizationNumber() {
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber) {
		this.authorizationNumber = authorizationNumber;
	}

	public String getTransactionSourceId() {
		return transactionSourceId;
	}

	public void setTransactionSourceId(String transactionSourceId) {
		this.transactionSourceId = transactionSourceId;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(Double tipAmount) {
		this.tipAmount = tipAmount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getReceiptNo() {
		return receiptNo;
	}

	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}

	public String getTransactionOriginIndicator() {
		return transactionOriginIndicator;
	}

	public void setTransactionOriginIndicator(String transactionOriginIndicator) {
		this.transactionOriginIndicator = transactionOriginIndicator;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStan() {
		return stan;
	}

	public void setStan(String stan) {
		this.stan = stan;
	}

	public String getTxType() {
		return txType;
	}

	public void setTxType(String txType) {
		this.txType = txType;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getOriginalStan() {
		return originalStan;
	}

	public void setOriginalStan(String originalStan) {
		this.originalStan = originalStan;
	}

	public boolean isProcessed() {
		return isProcessed;
	}

	public void setProcessed(boolean isProcessed) {
		this.isProcessed = isProcessed;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardIssuer() {
		return cardIssuer;
	}

	public void setCardIssuer(String cardIssuer) {
		this.cardIssuer = cardIssuer;
	}

	public String getVu() {
		return vu;
	}

	public void setVu(String vu) {
		this.vu = vu;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getEcrData() {
		return ecrData;
	}

	public void setEcrData(String ecrData) {
		this.ecrData = ecrData;
	}

	public String getCardHolderAuthentication() {
		return cardHolderAuthentication;
	}

	public void setCardHolderAuthentication(String cardHolderAuthentication) {
		this.cardHolderAuthentication = cardHolderAuthentication;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAc() {
		return ac;
	}

	public void setAc(String ac) {
		this.ac = ac;
	}

	public String getCvm() {
		return cvm;
	}

	public void setCvm(String cvm) {
		this.cvm = cvm;
	}

	public String getRrn() {
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	public boolean isCtls() {
		return ctls;
	}

	public void setCtls(boolean ctls) {
		this.ctls = ctls;
	}

	public String getReceiptFooter() {
		if (this.isProcessed())
			return "RRN," + this.getRrn() + ";";
		else if (!this.getAc().isEmpty() && !this.getCvm().isEmpty())
			return this.getCardHolderAuthentication() + ";AID: " + this.getAid() + ";AC: " + this.getAc() + ";CVM: "
					+ this.getCvm() + ";RRN," + this.getRrn() + ";" + ((isCtls()) ? "CTLS;" : "");
		else if (this.messageType == TecsMessageType.DIAGNOSIS)
			return receiptFooter;
		else
			return "";
	}

	public void setReceiptFooter(String receiptFooter) {
		this.receiptFooter = receiptFooter;
	}

	public void setOeratorId(String operatorId) {
		this.operatorId = operatorId;

	}

	public String getOperatorId() {
		return operatorId;
	}

    public ResponseCodes getRc() {
        return rc;
    }

    public void setRc(ResponseCodes rc) {
        this.rc = rc;
    }

    public String getReceiptHeader() {
        return receiptHeader;
    }

    public void setReceiptHeader(String receiptHeader) {
        this.receiptHeader = receiptHeader;
    }

    public String getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(String bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

}
