/*
 * Holds the state of one transaction played out by the ZVT simulator: type, card, amounts,
 * response code, currency and receipt number, plus a random trace number and, for
 * pre-authorisations, a reservation number. Every constructor delegates to the ten-argument one,
 * which sets the receipt flag from ConfigByte and creates the trace number from the response code
 * and trace-number format. getReceipts rebuilds both receipt lists on each call, and
 * getReceiptCopy returns the copies made by the last such call, so getReceipts must run first.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.ResponseCodes;
import at.evronix.helper.TestCards;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.TransactionType;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

class ZVTSimulatorTransaction {
    private final static Logger log = Logger.getLogger(ZVTSimulatorTransaction.class);

    /** Type of the transaction to perform */
    private TransactionType transactionType;
    private TransactionType originalTransactionType;

    /** Card used for this transaction */
    private TestCards card;
    /** Amount to pay in this transaction (currency).) */
    private Double amount;
    /** Amount for Tip (if applicable) */
    private Double tipAmount;
    /** Arbitrary reference string */
    private String reference;
    /** Tracenumber in requested format */
    private int tracenumberFormat;
    /** Date and Time of this transaction */
    private Date transactionDate;
    /** End Status of received transaction requested with ReceiptNo */
    private ResponseCodes rc;
    /** ReceiptNo */
    private int receiptNo;
    
    /** Currency of transaction, 0978 = EUR */
    private String currency;
    /** Tracenumber with a length requested by tracenumber format. */
    private String tracenumber;
    /**
     * Set only by the constructors that take an AgeVerificationAnswer, to that answer's
     * toString(); otherwise it stays null.
     */
    protected String ageCheckVar;
    
    /** Record if receipt is requested in init message */
    protected Boolean receiptByInitalTx = null;
    /** List containing the receipt Strings. */
    protected List<String> receipts = new LinkedList<String>();
    /**
     * Filled in step with receipts by getReceipts: one ReceiptGenerator.getReceiptCopy() is added
     * right after each receipt, so index i here belongs to index i in receipts.
     */
    protected List<String> receiptCopy = new LinkedList<String>();
    
    /** Reservation number, created for pre-authorisations */
    private String reservationNumber = "";

    /** The card's bonus points after a loyalty command, else null */
    private Long bonusPoints;
    
    /**
     * Constructor with all transaction values.
     */
    public ZVTSimulatorTransaction(TransactionType txType, TestCards card, Double amount, Double tipAmount, String reference, int tracenumberFormat, Date date, ResponseCodes rc, String currency, int receiptNo) {
      this.transactionType = txType;
      this.card = card;
      this.amount = amount;
      this.tipAmount = tipAmount;
      this.reference = reference;
      this.tracenumberFormat = tracenumberFormat;
      this.transactionDate = date;
      this.rc = rc;
      this.currency = currency;
      this.receiptNo = receiptNo;
      
      
      // These two calls must come after the assignments above, because createNewTracenumber reads
      // rc and tracenumberFormat.
      resetReceiptByInitialTx();
      createNewTracenumber();
      
      // The reservation number is 11 random digits plus a trailing "0", 12 characters in all, and
      // getTracenumber appends it. For any other type it stays "".
      if(this.transactionType == TransactionType.PREAUTH) 
        reservationNumber = createTraceNumber(11) + "0";

    }
    
    /**
     * Builds a transaction with no type, card, reference or currency, zero amounts and the current
     * date. Because transactionType is null, getReceipts returns an empty list for it.
     */
    public ZVTSimulatorTransaction(int tracenumberFormat, ResponseCodes rc) {
        this(null, null, (double)0, (double)0, null, tracenumberFormat, new Date(), rc, null, 0);
      }
    
    /**
     * Defaults the tip to 0, the date to now and the currency to "0978".
     */
    public ZVTSimulatorTransaction(TransactionType txType, TestCards card, Double amount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo) {
        this(txType, card, amount, 0D, reference, tracenumberFormat, new Date(), rc, "0978", receiptNo);
      }
    
        
    public ZVTSimulatorTransaction(TransactionType txType, TestCards card, Double amount, Double tipAmount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo) {
      this(txType, card, amount, tipAmount, reference, tracenumberFormat, new Date(), rc, "0978", receiptNo);
      
    }

    /**
     * answer must not be null, since its toString() and getDescription() are called. The primitive
     * doubles are boxed when passed on.
     */
    public ZVTSimulatorTransaction(TransactionType txType, TestCards card, double amount, double tipAmount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo, AgeVerificationAnswer answer){
      this(txType, card, amount, tipAmount, reference, tracenumberFormat, new Date(), rc, "0978", receiptNo);
      this.ageCheckVar = answer.toString();
      log.debug("Set of ageChecker: " + answer.getDescription());

    }
    
    public ZVTSimulatorTransaction(TransactionType txType, TestCards card, double amount, double tipAmount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo, AgeVerificationAnswer answer, String currency){
      this(txType, card, amount, tipAmount, reference, tracenumberFormat, new Date(), rc, currency, receiptNo);
      this.ageCheckVar = answer.toString();
      log.debug("Set of ageChecker: " + answer.getDescription());

    }
    
    public ZVTSimulatorTransaction(TransactionType txType, TestCards card, double amount, double tipAmount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo, String currency){
      this(txType, card, amount, tipAmount, reference, tracenumberFormat, new Date(), rc, currency, receiptNo);
      log.debug("Set currency: " + currency);
    }
    
    
    public TestCards getCard() {
      return card;
    }

    public void setCard(TestCards card) {
      this.card = card;
    }

    public TransactionType getTransactionType() {
      return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
      this.transactionType = transactionType;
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

    public String getReference() {
      return reference;
    }

    public void setReference(String reference) {
      this.reference = reference;
    }

    /**
     * Returns the trace number followed by the reservation number. Example: format 1 on a PREAUTH
     * gives 8 + 12 = 20 characters; for other types it is just the trace number.
     */
    public String getTracenumber() {
      return this.tracenumber + reservationNumber;
    }

    /**
     * ABORTKEY_OR_TIMEOUT always yields the fixed "10000000". Otherwise the length comes from the
     * format: 0 gives an empty string, 1 gives 8 digits, any other value 6 digits. Calling it
     * again replaces the trace number but leaves the reservation number as it is.
     */
    public void createNewTracenumber() {
      if(rc != null && rc == ResponseCodes.ABORTKEY_OR_TIMEOUT)
        tracenumber = "10000000";
      else
      {
        int len = 6;
        switch(this.tracenumberFormat) {
          case 0:
            len = 0;
            break;
          case 1:
            len = 8;
            break;
        }
        
        tracenumber = createTraceNumber(len);
      }
    }

    public String getReservationNumber() {
      return reservationNumber;
    }
    
    public Date getTransactionDate() {
      return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
      this.transactionDate = transactionDate;
    }

    public ResponseCodes getRc() {
      return rc;
    }

    public void setRc(ResponseCodes rc) {
      this.rc = rc;
    }

    public String getCurrency() {
      return currency;
    }

    public void setCurrency(String currency) {
      // Numeric codes are stored as given. Other codes are uppercased and kept only when they are
      // a key of ApplicationLayer.currencyLookupDictionary, so "eur" becomes "EUR" if that key
      // exists. An unknown code is only logged and the previous currency remains.
      if(ZVTClient.isNumeric(currency))
        this.currency = currency;
      else
      {
        String upperCaseCurrency = currency.toUpperCase();
        if(ApplicationLayer.currencyLookupDictionary.keySet().contains(upperCaseCurrency))
          this.currency = upperCaseCurrency;
        else
          log.error("Currency is not supported. Received: " + upperCaseCurrency);
      }
    }

    public Long getBonusPoints() {
      return bonusPoints;
    }

    public void setBonusPoints(Long bonusPoints) {
      this.bonusPoints = bonusPoints;
    }

    public int getReceiptNo() {
      return receiptNo;
    }

    public void setReceiptNo(int receiptNo) {
      this.receiptNo = receiptNo;
    }

    /**
     * Appends traceNumberLen random decimal digits. Math.random() lies in [0, 1), so the index 10
     * * random truncates to 0..9 and never runs past the last character. A length of 0 returns "".
     */
    private String createTraceNumber(int traceNumberLen)
    {
      final String chars = "0123456789";
      StringBuilder traceNumber = new StringBuilder( traceNumberLen );
      
      for( int i = 0; i < traceNumberLen; i++ ) 
         traceNumber.append( chars.charAt( (int)(chars.length() * Math.random()) ) );

      return traceNumber.toString();

    }

    public TransactionType getOriginalTransactionType() {
      return originalTransactionType;
    }

    public void setOriginalTransactionType(TransactionType originalTransactionType) {
      this.originalTransactionType = originalTransactionType;
    }
    
    public void setReceiptByInitalTx(boolean value){
      this.receiptByInitalTx = value;
    }
    
    /**
     * Copies the current ConfigByte setting into the flag. setReceiptByInitalTx can override it
     * later, and getReceipts builds receipts only while the flag is true.
     */
    public void resetReceiptByInitialTx(){
      if (ConfigByte.isEcrRequestsReceipt()) {
        receiptByInitalTx = true;
      }
      else {
        receiptByInitalTx = false;
      }
    }

    /**
     * Both lists are replaced on every call. Receipts are produced only when a type is set,
     * ConfigByte says the ECR requests receipts, and receiptByInitalTx is true. For the listed
     * types, and only if the ECR prints payment receipts, a SALES receipt and then a CUSTOMER
     * receipt are added, each followed by its copy. Any other type returns an empty list.
     */
    public List<String> getReceipts() {
      receipts = new LinkedList<String>();
      receiptCopy = new LinkedList<String>();
      if ((transactionType != null) && ConfigByte.isEcrRequestsReceipt() && receiptByInitalTx) {
        switch (transactionType) {
        case REFUND:
        case PURCHASE: 
        case PURCHASE_WITH_TIP: 
        case CANCEL: 
        case PREAUTH:
        case PREAUTH_CANCEL:
        case CAPTURE:
          if (ConfigByte.isEcrPrintsPaymentReceipt()) {
            receipts.add(ReceiptGenerator.getTransactionReceipt(ReceiptHeader.SALES, this));
            receiptCopy.add(ReceiptGenerator.getReceiptCopy());
            receipts.add(ReceiptGenerator.getTransactionReceipt(ReceiptHeader.CUSTOMER, this));
            receiptCopy.add(ReceiptGenerator.getReceiptCopy());
          }
        // The listed cases fall through into default, which only breaks, so the missing break
        // changes nothing.
        default:
          break;
        }
      }
      return receipts;
    }

  public List<String> getReceiptCopy() {
    // Returns the copies built by the last getReceipts call only while ConfigByte says the ECR
    // requests receipts. Otherwise it returns a new empty list and leaves the stored copies
    // unchanged.
    if (ConfigByte.isEcrRequestsReceipt()) {
      return receiptCopy;
    }
    return new LinkedList<>();
  }
}
