package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StringHelper;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

//***************************************************************************************
// Application Layer 
//***************************************************************************************
// Layer 3 will be used to get the command and response to be sent to the ECR/PT correctly formatted. It
// takes as input the desired command and parameter information and returns back the formatted command      
// which can be sent.
//***************************************************************************************

public class ApplicationLayer
{

	/**
	 * Sent as the first main data of registration, refund, reversal, end of day, turnover totals
	 * and repeat receipt. Six hex digits are three bytes.
	 */
	private final static String PASSWORD = "123456";

    /**
     * Values are numeric currency codes padded to four digits, so each one fills the two BCD bytes
     * of field 49.
     */
    public final static Map<String, String> currencyLookupDictionary;
    static {
    	Map<String, String> aMap = new HashMap<>();
        aMap.put("EUR", "0978");
        aMap.put("CHF", "0756");
        currencyLookupDictionary = Collections.unmodifiableMap(aMap);
    }
    
    /**
     * The inverse of currencyLookupDictionary. This only works while its numeric codes stay
     * unique, because a duplicate would keep just one name.
     */
    public final static Map<String, String> numericToCurrency;
    static {
    	Map<String, String> aMap = new HashMap<>();
    	for (Map.Entry<String, String> entry : currencyLookupDictionary.entrySet())
        {
    		aMap.put(entry.getValue(), entry.getKey());
        }
    	numericToCurrency = Collections.unmodifiableMap(aMap);
    }
    
    protected ApplicationLayer()  { }
    
    
    private static ILogger log = LogManager.getLogger();
    
    /**
     * This is static and shared by every APDU built afterwards, not per transaction. It defaults
     * to EUR.
     */
    private static String currencyName = "EUR";
    
    private static String currencyNameFallback = "EUR";
    
    
    //***************************************************************************************

    protected static String getRegistrationAPDU()
    {
        // Order of the main data is password, config byte, currency code, then an empty TLV
        // container ("06" plus length "00").
        String apdu = ControlField.REGISTRATION.toString();
        // Main data: password
        String mainData = PASSWORD;
        // Config byte
        mainData += ConfigByte.getConfigByte();
        log.info("Config byte: 0x" + ConfigByte.getConfigByte());
        // Currency code
        mainData += currencyLookupDictionary.get(currencyName);
        // Empty TLV container
        mainData += BMP.TLV_CONTAINER + calcLength("");
       
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
    /**
     * Appends field 49 and the currency code. Any currencyName other than CHF is sent as EUR.
     */
    private static String assignCurrency(String s) {
    	String res = s + BMP.CC;
    	if ("CHF".equals(currencyName))
    		res += currencyLookupDictionary.get("CHF");
    	else
    	    res += currencyLookupDictionary.get("EUR");
        return res;
    }

    //***************************************************************************************
    // [OPTIONAL] The Log-Off command is sent by the ECR Host system to the PT with the intent to
    // immediately terminate its operation.
    protected static String getLogOffAPDU()
    {
        String apdu = "" + ControlField.LOGOFF;
        // Zero length: log-off carries no data.
        apdu += "00";
        return apdu;
    }
    
    //***************************************************************************************
    // Length is one byte: number of bytes represented by the hex string
    private static String calcLength(String apdu) 
    {
        // Counts bytes as hex characters divided by two, e.g. "123456" gives "03". An odd count is
        // truncated. Beyond 255 bytes the result has three digits and no longer fits one byte.
        return String.format("%02X", apdu.length() / 2);   
    }
    
    //***************************************************************************************
    // performs an authorization-request-transaction
    // 0x0601
    // by default the amount file field (bmp) 04 is in 6 byte formatted BCD in the form 000000000000 
    // supported currency codes (bmp) 49 are: EUR or CHF
    public static String getAuthorizatonAPDU(double amount, double tipAmount, String referenceNumber, double cashbackAmount)
    {
        return getAuthorizatonAPDU(amount, tipAmount, referenceNumber, cashbackAmount, 0);
    }
    
    public static String getAuthorizatonAPDU(double amount, double tipAmount, String referenceNumber)
    {
        return getAuthorizatonAPDU(amount, tipAmount, referenceNumber, 0.0);
    }
    
    public static String getAuthorizatonAPDU(double amount, String referenceNumber, double cashbackAmount)
    {
        return getAuthorizatonAPDU(amount, 0.0, referenceNumber, cashbackAmount);
    }
    
    public static String getAuthorizatonAPDU(double amount, String referenceNumber, int ageVerificationInfo)
    {
        return getAuthorizatonAPDU(amount, 0.0, referenceNumber, 0.0, ageVerificationInfo);
    }
        
    /**
     * The entries in the TLV container are ordered tip, cashback, age check, reference. Zero or
     * negative tip and cashback are left out.
     */
    protected static String getAuthorizatonAPDU(double amount, double tipAmount, String referenceNumber, double cashbackAmount,int ageVerificationValue)
    {
        String apdu = ControlField.AUTHORIZATION.toString();
        // TLV data holds the optional tip, cashback, age check and reference entries
        String tlvData = "";
        if (tipAmount > 0)
        {
            // Tip and cashback are added into the total in field 04 and are also sent on their own
            // in the TLV. For example, 10.00 plus a 1.50 tip sends 11.50. The BigDecimal built
            // from a double carries the binary error, so it is rounded to two places.
            amount = new BigDecimal(amount).add(new BigDecimal(tipAmount)).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
            String bcdTip = Helper.getBCDAmount(tipAmount);
            // This is plain assignment, not +=, because the tip is always the first TLV entry.
            tlvData = TAG.TIP_AMOUNT + calcLength(bcdTip) + bcdTip;
        }
        if (cashbackAmount > 0)
        {
            amount = new BigDecimal(amount).add(new BigDecimal(cashbackAmount)).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
            String bcdCashback = Helper.getBCDAmount(cashbackAmount);
            tlvData += TAG.CASHBACK_AMOUNT + calcLength(bcdCashback) + bcdCashback;
        }

        
        // Only a positive value adds the age check. It is written as two decimal digits after a
        // fixed length of 01.
        if(ageVerificationValue > 0){
        	 tlvData += TAG.AGE_CHECK + "01" +  String.format("%02d", ageVerificationValue);
        }
       
        		
        String mainData = assignCurrency(BMP.AMOUNT + Helper.getBCDAmount(amount));

        if (!StringHelper.isNullOrEmpty(referenceNumber))
        {
            // HEXDUMP must be done with cp437 encoding for each byte !!!
            String reference = "";
            // avoid exception
            try { 
                // The reference is the hex of its CP437 bytes. If the encoding is missing, an
                // empty reference with length 00 is still sent.
                reference = Helper.byteArrayToHex(referenceNumber.getBytes("Cp437"));
            }
            catch (UnsupportedEncodingException e) {
                log.warn("Can't convert ref " + referenceNumber + " to CP437");
            }
            tlvData += TAG.REFERENCE + calcLength(reference) + reference;
        }

        // The container is omitted entirely when there are no TLV entries.
        if (!StringHelper.isNullOrEmpty(tlvData))
            mainData += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;

        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    //***************************************************************************************
    // Create the reverse command that can be send to the pt.
    // The receipt no is optional.
    // 0x0630 
    protected static String getReversalAPDU(String receiptNr)
    {
    	// No currency field is sent in this variant.
    	return getReversalAPDU(receiptNr, "");
    }
    
    //***************************************************************************************
    // 0x0631
    // reference is optional
    protected static String getRefundAPDU(double amount, String referenceNumber)
    {
        String apdu = ControlField.REFUND.toString();
        // In a refund the password comes before the amount.
        String mainData =  assignCurrency(PASSWORD + BMP.AMOUNT + Helper.getBCDAmount(amount)); 
        if (!StringHelper.isNullOrEmpty(referenceNumber))
        {
            String reference = "";
	          // reference is hex dumped with cp437 encoding
	          // avoid exception
	          try { 
	              reference = Helper.byteArrayToHex(referenceNumber.getBytes("Cp437"));
	          }
	          catch (UnsupportedEncodingException e) {
	              log.warn("Can't convert ref " + referenceNumber + " to CP437");
	          }
            
            String tlvData = TAG.REFERENCE + calcLength(reference) + reference;
            mainData += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
        }
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
    //***************************************************************************************
    // [OPTIONAL]
    // 0x0622
    protected static String getPreAuthorisationAPDU(double amount)
    {
        String apdu = ControlField.PRE_AUTHORISATION.toString();
        String mainData = assignCurrency(BMP.AMOUNT + Helper.getBCDAmount(amount));
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
    //***************************************************************************************
    // [OPTIONAL]
    // 0x0624
    // Finishing of a prior authorization-request-transaction  
    // ECR HOST System to Payment Terminal
    protected static String getBookTotalAPDU(double amount, String traceNo)
    {
        // The receipt number and the trace field are sent as zeros. The real trace number goes
        // only into the TLV.
        String apdu = ControlField.BOOK_TOTAL.toString();
        // receipt number is always sent as 0000
        String mainData = BMP.RECEIPT_NO + "0000";
        mainData = assignCurrency(mainData + BMP.AMOUNT + Helper.getBCDAmount(amount));
        // traceNo must not be null. If it is empty, the trace fields and the TLV are left out.
        if (!traceNo.isEmpty())
        {
            // must always be filled with 0
            mainData += BMP.TRACE + "000000";
            // traceNo is inserted as it is, so it must already be hex; its length is counted as
            // half its characters.
            String tlvData = TAG.TRACE_NUMBER_LONG + calcLength(traceNo) + traceNo;
            mainData += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
        }
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
    //***************************************************************************************
    // [OPTIONAL]
    // 0x0625
    // In case of issue with authorization-request-transaction, abort this transaction 
    protected static String getPreAutorisationReversalAPDU(double amount, String traceNo)
    {
    		// Built the same way as getBookTotalAPDU, with the same rules for traceNo.
    		String apdu = ControlField.PRE_AUTHORISATION_REVERSAL.toString();
            // receipt number is always sent as 0000
            String mainData = BMP.RECEIPT_NO + "0000";
            mainData = assignCurrency(mainData + BMP.AMOUNT + Helper.getBCDAmount(amount));
            if (!traceNo.isEmpty())
            {
                // must always be filled with 0
                mainData += BMP.TRACE + "000000";
                String tlvData = TAG.TRACE_NUMBER_LONG + calcLength(traceNo) + traceNo;
                mainData += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
            }
            apdu += calcLength(mainData) + mainData;
            return apdu;
    }
    
    
    //***************************************************************************************
    // 0x0501 
    protected static String getStatusEnquiryAPDU()
    {
        String apdu = ControlField.STATUS_ENQUIRY.toString();
        // Length 00: this command has no data.
        apdu += calcLength("");
        return apdu;
    }
    
    //***************************************************************************************
    // Diagnosis command without data
    protected static String getDiagnosisAPDU()
    {
        String apdu = ControlField.DIAGNOSIS.toString();
        apdu += calcLength("");
        return apdu;
    }
    
    //***************************************************************************************
    // Closes an terminal-day and sums the totals into a day-journal.
    protected static String getEndOfDayAPDU()
    {
        String apdu = ControlField.END_OF_DAY.toString();
        String mainData = PASSWORD;
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
  //***************************************************************************************
    // Requests the turnover totals.
    protected static String getTurnoverTotalsAPDU()
    {
        String apdu = ControlField.TURNOVER_TOTALS.toString();
        String mainData = PASSWORD;
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
    //***************************************************************************************
    // 0x0620
    protected static String getRepeatReceiptAPDU()
    {
        String apdu = ControlField.REPEAT_RECEIPT.toString();
        String mainData = PASSWORD;
        apdu += calcLength(mainData) + mainData;
        return apdu;
    }
    
    //***************************************************************************************
    // Cancels any terminal operation.
    protected static String getAbortAPDU()
    {
        String apdu = ControlField.ABORT.toString();
        apdu += calcLength("");
        return apdu;
    }
    
    //***************************************************************************************
    // [OPTIONAL] This transaction is used for loading loyalty points to a card. 
    // Sent as refund with a bonus points container holding the bonus points transaction type.
    protected static String getLoyaltyLoadAPDU(double amount, BonusPointsTransactionType type)
    {
    	// Loyalty load uses the refund control field. The bonus type is what tells the two apart.
    	String apdu = ControlField.REFUND.toString(); 
    	String mainData = assignCurrency(PASSWORD + BMP.AMOUNT + Helper.getBCDAmount(amount));
    	// The type writes four hex digits, so its length is "02".
    	String tlvBonusTransactionType = TAG.BONUS_POINTS_TRANSACTION_TYPE +  calcLength(type.toString()) + type;
    	String tlvData = TAG.BONUS_POINTS_CONTAINER + calcLength(tlvBonusTransactionType) + tlvBonusTransactionType;
    	if (!StringHelper.isNullOrEmpty(tlvData))
    		mainData += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
    	apdu += calcLength(mainData) + mainData;
    	return apdu;
    }
    
    
    //***************************************************************************************
    // [OPTIONAL] Spend bonus points.
    // Sent as authorization with a bonus points container holding the redeem transaction type
    // and optionally the number of bonus points.
    protected static String getLoyaltySpendAPDU(double amount, int points)
    {
    	String apdu = ControlField.AUTHORIZATION.toString(); 
		String tlvData = "";
		String mainData = "";	
		// With an amount of zero, both the amount and the currency fields are left out.
		if (amount > 0 )
			// amount may be 0 in case of only loyallty spend transaction
			mainData = assignCurrency(BMP.AMOUNT + Helper.getBCDAmount(amount));
			
		String bonusTransactionType = BonusPointsTransactionType.REDEEM_BONUS_POINTS.toString();
		String tlvBonusTransactionType =  TAG.BONUS_POINTS_TRANSACTION_TYPE +  calcLength(bonusTransactionType) + BonusPointsTransactionType.REDEEM_BONUS_POINTS;
		if (points > 0) {
			Helper.getBCDAmount(points);
			// Points are written as 16 decimal digits (eight bytes), e.g. 250 gives
			// "0000000000000250".
			String tlvBonusPoints = TAG.NUMBER_OF_BONUS_POINTS + calcLength(String.format("%016d", points)) + String.format("%016d", points);
			tlvBonusTransactionType += tlvBonusPoints; 
		}
		tlvData = TAG.BONUS_POINTS_CONTAINER + calcLength(tlvBonusTransactionType) + tlvBonusTransactionType;
		if (!StringHelper.isNullOrEmpty(tlvData))
			mainData += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
		apdu += calcLength(mainData) + mainData;
		return apdu;
    }
    
    //***************************************************************************************
    // [OPTIONAL] Bonus points balance enquiry.
    // Sent with a bonus points container holding the transaction type and optionally
    // an enquire bonus points subset.
    protected static String getLoyaltyBalanceAPDU(BonusPointsTransactionType type, boolean includeEnquireBonusPointsSubset)
    {
    	// There is no password, amount or currency here. The main data is only the TLV container.
    	String apdu = ControlField.ACCOUNT_BALANCE_REQUEST.toString(); 
    	String tlvContainer = "";
		String tlvBonusTransactionType = TAG.BONUS_POINTS_TRANSACTION_TYPE +  calcLength(type.toString()) + type;
		if (includeEnquireBonusPointsSubset) {
			String enquireBonusPointsSubset = "";
			// The subset is sent as 16 zeros, giving a length of "08".
			String tlvEnquireBonusPointsSubset = TAG.NUMBER_OF_BONUS_POINTS + calcLength(enquireBonusPointsSubset +  String.format("%016d", 0)) + String.format("%016d", 0);
			tlvBonusTransactionType += tlvEnquireBonusPointsSubset;
		}
		String tlvBonusPoints = TAG.BONUS_POINTS_CONTAINER + calcLength(tlvBonusTransactionType) + tlvBonusTransactionType;
		if (!StringHelper.isNullOrEmpty(tlvBonusPoints))
    			tlvContainer += BMP.TLV_CONTAINER + calcLength(tlvBonusPoints) + tlvBonusPoints;
		apdu += calcLength(tlvContainer) + tlvContainer;
		return apdu;
    }
    
    //***************************************************************************************
    /**
     * Set currency name
     * Currency code which will be separately transmitted in field 49 for subsequent payment steps
     * @param currencyName e.g. EUR, CHF
     */
    public static void setCurrencyName(String currencyName) {
    	// Uppercased, so "chf" works. A null argument throws NullPointerException.
    	ApplicationLayer.currencyName = currencyName.toUpperCase();
    }
    
    //***************************************************************************************
    public static String getReversalAPDU(String receiptNo, String currency) {
        String apdu = ControlField.REVERSAL.toString();
        // construct the main-data (the body of the command)
        String mainData = PASSWORD;

        // receiptNo is optional. if it is set, add it to mainData
        if (receiptNo != null && !receiptNo.isEmpty()) {
            // A receipt number that is not numeric is logged and sent as 0000.
            int intRcpt = 0;
            try {
                // The receiptNo is sent as a 4 digit BCD.
                intRcpt = Integer.parseInt(receiptNo);
            } catch (NumberFormatException e) {
                log.warn("ReceiptNo must be a number");
            }
            // the receipt number is represented in the command as BMP data. 
            String bmpData = BMP.RECEIPT_NO + String.format("%04d", intRcpt);
            mainData += bmpData;
        }
        if (currency != null && !currency.isEmpty()) {
        	// Uppercased for the lookup. The currency must be a key of currencyLookupDictionary.
        	mainData += BMP.CC + currencyLookupDictionary.get(currency.toUpperCase());
        }
        // calculate the length of the mainData and append it to the command apdu
        apdu += calcLength(mainData);
        // append mainData and return the result
        apdu += mainData;
        return apdu;
    }


	public static String getCurrencyNameFallback() {
		// Always EUR: it is private and nothing shown here assigns it.
		return currencyNameFallback;
	}


	public static String getCurrencyName() {
		return currencyName;
	}
    
    
    
}
