/*
 * Simulates the terminal side of an ECR payment link. processInput reads one hex APDU from the
 * input stream and dispatches it by its class and instruction bytes to a handler. Each handler
 * checks the length byte, acknowledges, waits a simulated computing time, then sends status
 * information, receipts and a completion. Every message is resent until the ECR acknowledges it.
 * All state is static and shared by every instance: the loaded config, the last transaction, the
 * turnover and pre-authorisation lists, the receipt counter and the bonus points. Reversals,
 * captures, receipt copies and batch totals therefore see the results of earlier commands.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.CardTechnology;
import at.evronix.helper.CardholderAuthentication;
import at.evronix.helper.I18n;
import at.evronix.helper.ResponseCodes;
import at.evronix.helper.StringHelper;
import at.evronix.helper.TestCards;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.gateway.ProtocolType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ZVTClientSimulator extends GatewayProtocolBase {

	private static final Logger log = Logger.getLogger(ZVTClientSimulator.class);

	/* Transaction */
	private static ZVTSimulatorTransaction lastTransaction;

	/* Config */
	private static String tid = "";
	/**
	 * These defaults hold until loadConfig runs. loadConfig replaces each of them with the parsed
	 * property value, so a missing boolean key becomes false rather than keeping the default.
	 */
	private static boolean codepage437 = true;
	private static boolean useReference = false;
	/**
	 * Trace number format: 0, 1 or 2. createStatusInformationMessage reads 1 and 2: with 1, a
	 * fixed BMP value plus the real trace number in the TLV container; with 2, the real trace
	 * number in the BMP.
	 */
	private static int traceNumberFormat = 0;
	private static boolean printByBlocks = true;
	private static String terminalLanguage = "EN";
	private static boolean terminalComputeNoWaitTime = false;
	private static boolean shortCustomerReceipt = false;
	private static String seasonsGreetings = "";
	/**
	 * Starts false and is set true by a registration that carries a TLV container, by a loyalty
	 * command or by an age-check answer. Nothing in this class sets it back, so from then on every
	 * status information carries a TLV container.
	 */
	private static boolean useTLV = false;
	/**
	 * Shared receipt counter. Diagnosis, totals, loyalty commands, approved and failed
	 * transactions and pre-auth follow-ups raise it; a close batch resets it to 0. Reversal
	 * matching compares against it.
	 */
	private static int receiptNo = 0;
	/**
	 * Raised by one on each close batch.
	 */
	private static int endOfDayCount = 0;
	/**
	 * Holds a currency name, not a numeric code; createStatusInformationMessage maps it back
	 * through currencyLookupDictionary for the CC BMP.
	 */
	private static String currency="";
	/**
	 * Approved purchases, refunds and captures since the last close batch. A close batch replaces
	 * the list, and a successful reversal removes the entry it reversed.
	 */
	private static List<ZVTSimulatorTransaction> turnOver = new LinkedList <ZVTSimulatorTransaction>();
	/**
	 * Approved pre-authorisations waiting for a capture or cancel, which find them by their long
	 * trace number.
	 */
	private static List<ZVTSimulatorTransaction> preAuths = new LinkedList <ZVTSimulatorTransaction>();
	/** The bonus points of each card (by card number), a point for each cent collected or loaded. */
	private static Map<String, Long> bonusPoints = new HashMap<String, Long>();

	/**
	 * Month then day, and hours, minutes, seconds, each two digits, for the BMP date and time of
	 * the status information.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("MMdd");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");

	/**
	 * Set through setInputStream and setOutputStream; both must be set before processInput reads
	 * or any answer is written.
	 */
	private InputStream in;
	private OutputStream out;
	/** Set when the ECR aborts (06 B0) the command that runs. */
	private boolean aborted;
	/**
	 * Number of resends after the first send, so sendMessage writes a message at most four times.
	 */
	protected final int MAX_BLOCKREPEATS = 3;
	/**
	 * Default read timeout in milliseconds, 180000 ms being three minutes; readByte also uses it
	 * for a non-positive timeout.
	 */
	protected final int TIMEOUT4 = 180000;
	/**
	 * Sent as this terminal's acknowledgement, and compared with each ECR answer to decide whether
	 * a message must be resent.
	 */
	private final String POSITIVE_ACK = "800000";

	/**
	 * Config is loaded only while tid is empty: the first instance loads it and later ones reuse
	 * the static values. resetConfig empties tid to force a reload, and a file with an empty TID
	 * makes every new instance reload.
	 */
	public ZVTClientSimulator() {
		if (tid.isEmpty()) {
			loadConfig();
		}
	}
	/**
	 * Reads the config from evronix.gateway.properties
	 */
	private static void loadConfig() {
		// If the properties file can't be read, p.load throws before any assignment, so every
		// default above stays and only a warning is logged.
		try {
			Properties p = new Properties();
			p.load(new FileInputStream(new File("evronix.gateway.properties")));

			tid = p.getProperty("evronix.tid");
			codepage437 = Boolean.parseBoolean(p.getProperty("evronix.zvt.codepage437"));
			useReference = Boolean.parseBoolean(p.getProperty("evronix.zvt.reference"));
			traceNumberFormat = Integer.parseInt(p.getProperty("evronix.zvt.traceNumber"));
			printByBlocks = Boolean.parseBoolean(p.getProperty("evronix.zvt.printByBlocks"));
			if (!printByBlocks) {
				log.warn("Terminal simulator is not supporting 'print by lines' at the moment!");
			}
			// The language is upper-cased before I18n receives it.
			terminalLanguage = p.getProperty("evronix.terminalLanguage").toUpperCase();
			I18n.setLanguage(terminalLanguage);
			terminalComputeNoWaitTime = Boolean.parseBoolean(p.getProperty("evronix.terminalComputeNoWaitTime"));
			shortCustomerReceipt = Boolean.parseBoolean(p.getProperty("evronix.zvt.shortCustomerReceipt"));
			seasonsGreetings = p.getProperty("evronix.zvt.seasonsGreetings");
			// Clears the config byte, so no intermediate status information is sent until a
			// registration sets it again.
			ConfigByte.setConfigByte((byte) 0x00);

		} catch (IOException e) {
			log.warn("Can't load zvt config params! " + e.getMessage());
		}
		
		// Currency is read in its own block, so a failure here keeps the settings above. Any
		// exception, including a missing file, and a missing, empty or unsupported key fall back
		// to the application layer's default currency; a supported one is kept by its name.
		try {
			Properties p = new Properties();
			p.load(new FileInputStream(new File("evronix.gateway.properties")));
			
			currency = p.getProperty("evronix.zvt.currency");
			
			if(currency != null && !currency.isEmpty() && checkCurrencyInput(currency)) {
				// checkCurrencyInput has just stored the matched name in the application layer as
				// a side effect; reading it back turns a numeric code into its name.
				currency = ApplicationLayer.getCurrencyName();
			} else {
				currency = ApplicationLayer.getCurrencyNameFallback();
			}
			
		} catch(Exception e) {
			log.debug("currency was not in the config file.");
			currency = ApplicationLayer.getCurrencyNameFallback();
		}

		log.debug("ZVT Client Config");
		log.debug("-----------------");
		log.debug("Terminal ID (TID): " + tid);
		log.debug("Currency: " + currency);
		log.debug("Use codepage437: " + codepage437);
		log.debug("Use reference: " + useReference);
		log.debug("Use trace number (0=no, 1=long, 2=short): " + traceNumberFormat);
		log.debug("PrintByBlocks: " + printByBlocks);
		log.debug("Short customer receipt: " + shortCustomerReceipt);
		log.debug("Seasons Greetings: " + seasonsGreetings);
		log.debug("Terminal language: " + terminalLanguage);
		log.debug("Terminal currency: " + currency);
		log.debug("No wait time while terminal compute: " + terminalComputeNoWaitTime);
		log.debug("Config-Byte: " + ConfigByte.getConfigByte());
	}

	/**
	 * Checks if the currency input is valid and sets it as currency name of the application layer.
	 */
	private static boolean checkCurrencyInput(String cur) {
		
		// An all-digit code without a leading zero is padded, so "978" becomes "0978". A numeric
		// code is accepted only if numericToCurrency maps it. A name is accepted only if it is a
		// key of currencyLookupDictionary, after upper-casing.
		if(ZVTClient.isNumeric(cur)) {
			if(!cur.startsWith("0")) {
				StringBuilder newCur = new StringBuilder(cur).insert(0, "0");
				cur = newCur.toString().replace(" ", "");
			}
			
			if(ApplicationLayer.numericToCurrency.containsKey(cur)) {
				ApplicationLayer.setCurrencyName(ApplicationLayer.numericToCurrency.get(cur));
				return true;
			}
		}
		
		// A numeric code the map doesn't know falls through to the name lookup; upper-casing
		// leaves its digits unchanged.
		cur = cur.toUpperCase();
		
		if(ApplicationLayer.currencyLookupDictionary.keySet().contains(cur)) {
			ApplicationLayer.setCurrencyName(cur);
			return true;
		}
		
		log.error("Currency is not supported. Received: " + cur);
		return false;
	}
	
	protected static String getTid() {
		return tid;
	}

	protected static boolean isCodepage437() {
		return codepage437;
	}

	protected static boolean isUseReference() {
		return useReference;
	}

	protected static int getTraceNumberFormat() {
		return traceNumberFormat;
	}

	protected static int getReceiptNo() {
		return receiptNo;
	}

	protected static int getEndOfDayCount() {
		return endOfDayCount;
	}

	protected static boolean isUseTLV() {
		return useTLV;
	}

	protected static boolean isShortCustomerReceipt() {
		return shortCustomerReceipt;
	}

	protected static String getSeasonsGreetings() {
		return seasonsGreetings;
	}

	/**
	 * Emptying tid makes the next constructor reload everything, including the currency, and clear
	 * the config byte again.
	 */
	public static void resetConfig() {
		tid = "";
	}
	
	public static String getCurrencys() {
		return currency;
	}
	
	/**
	 * A null or unsupported input leaves the currency unchanged. processRegistration passes the
	 * name mapped from its code, or null for an unknown code.
	 */
	public void setCurrency(String cur) {
		if(cur != null && checkCurrencyInput(cur)) {
			// The currency's name is stored, not the raw input.
			ZVTClientSimulator.currency = ApplicationLayer.getCurrencyName();
		}
	}

	/**
	 * readMessage returns null on a read timeout and an empty string when the client closed the
	 * socket; neither reaches the dispatcher.
	 */
	@Override
	public void processInput() {
		String input = readMessage();
		if (input != null && !input.isEmpty()) {
			processInput(input);
		}
	}

	/**
	 * The answer goes out through the output stream, so this method returns null on every path.
	 * Branch order matters: the loyalty check runs before authorization, refund and the pre-auth
	 * commands, so a request that reaches it and has a bonus-points transaction type tag in its
	 * TLV container goes to processLoyalty whatever its class and instruction are. A request
	 * starting with "0600" is also treated as a registration.
	 */
	@Override
	public String processInput(String input) {
		log.debug("ZVTClientSimulator started...");
		log.debug("[REQ >>] " + input);

		log.debug("Evaluate request string for consistency...");
		byte[] requestByteArray = Helper.hexStringToByteArray(input);
		// Class, instruction and length byte are the smallest APDU; anything shorter is refused
		// before any field is read.
		if (requestByteArray.length < 3) {
			sendNegativeACK();
			log.warn("APDU has not the minimum length");
			return null;
		}

		// aborted is cleared for every command, so an abort read during the previous command does
		// not end this one.
		terminalCompute(250);
		aborted = false;

		final int CLASS = Helper.getUnsignedByte(requestByteArray[0]);
		final int INSTR = Helper.getUnsignedByte(requestByteArray[1]);

		if (CLASS == ControlField.STATUS_ENQUIRY.CLASS && INSTR == ControlField.STATUS_ENQUIRY.INSTR) {
			log.debug("got status enquiry");
			processStatusEnquiry(requestByteArray);
		} else if ((CLASS == ControlField.REGISTRATION.CLASS && INSTR == ControlField.REGISTRATION.INSTR)
				|| input.startsWith("0600")) {
			log.debug("got registration");
			processRegistration(requestByteArray);
		} else if (CLASS == ControlField.LOGOFF.CLASS && INSTR == ControlField.LOGOFF.INSTR) {
			log.debug("got log off");
			processLogoff(requestByteArray);
		} else if (CLASS == ControlField.DIAGNOSIS.CLASS && INSTR == ControlField.DIAGNOSIS.INSTR) {
			log.debug("got diagnosis");
			// Diagnosis, totals and end of day raise the counter before their handler runs, so
			// their receipts carry the new number. End of day then resets it to 0 after its
			// receipts.
			receiptNo++;
			processDiagnosis(requestByteArray);
		} else if (CLASS == ControlField.TURNOVER_TOTALS.CLASS && INSTR == ControlField.TURNOVER_TOTALS.INSTR) {
			log.debug("got turnover totals/batch totals");
			receiptNo++;
			processTurnoverTotalsCloseBatch(requestByteArray, false);
		} else if (CLASS == ControlField.END_OF_DAY.CLASS && INSTR == ControlField.END_OF_DAY.INSTR) {
			log.debug("got end of day/close batch");
			receiptNo++;
			processTurnoverTotalsCloseBatch(requestByteArray, true);
		} else if (CLASS == ControlField.REPEAT_RECEIPT.CLASS && INSTR == ControlField.REPEAT_RECEIPT.INSTR) {
			log.debug("got receipt copy");
			processRepeatReceipt(requestByteArray);
		} else if (!findTAG(TAG.BONUS_POINTS_TRANSACTION_TYPE, requestByteArray).isEmpty()) {
			log.debug("got loyalty");
			processLoyalty(requestByteArray);
		} else if (CLASS == ControlField.AUTHORIZATION.CLASS && INSTR == ControlField.AUTHORIZATION.INSTR) {
			log.debug("got authorization/purchase");
			processAuthorization(requestByteArray);
		} else if (CLASS == ControlField.REVERSAL.CLASS && INSTR == ControlField.REVERSAL.INSTR) {
			log.debug("got reversal/cancel");
			processReversal(requestByteArray);
		} else if (CLASS == ControlField.REFUND.CLASS && INSTR == ControlField.REFUND.INSTR) {
			log.debug("got refund");
			processRefund(requestByteArray);
		} else if (CLASS == ControlField.PRE_AUTHORISATION.CLASS && INSTR == ControlField.PRE_AUTHORISATION.INSTR) {
			log.debug("got pre authorisation");
			processPreAuth(requestByteArray);

		} else if (CLASS == ControlField.PRE_AUTHORISATION_REVERSAL.CLASS
				&& INSTR == ControlField.PRE_AUTHORISATION_REVERSAL.INSTR) {
			log.debug("got pre authorisation cancel ");
			processPreAuthCancel(requestByteArray);

		} else if (CLASS == ControlField.BOOK_TOTAL.CLASS && INSTR == ControlField.BOOK_TOTAL.INSTR) {
			log.debug("got book total ");
			processBookTotal(requestByteArray);

		} else if (input.equals("000000")) {
			return null;
		} else {
			log.debug("Not supported command!");
			// Any other command is refused with the negative ACK "848300".
			sendNegativeACK("83");
		}

		return null;
	}

	/**
	 * Only approved pre-authorisations are kept. The approved path always uses the credit test
	 * card, so a later capture or cancel finds a consistent card.
	 */
	private void processPreAuth(byte[] requestByteArray) {
		ZVTSimulatorTransaction trai = processTransaction(requestByteArray, TransactionType.PREAUTH);
		if (trai.getRc() == ResponseCodes.NO_ERROR) {
			preAuths.add(trai);
		}
	}

	/**
	 * On success processFormerPreAuth returns the list element itself, so remove finds it by
	 * identity.
	 */
	private void processPreAuthCancel(byte[] requestByteArray) {
		ZVTSimulatorTransaction tra = processFormerPreAuth(requestByteArray, TransactionType.PREAUTH_CANCEL);
		if (tra.getRc() == ResponseCodes.NO_ERROR) {
			preAuths.remove(tra);
		}
	}

	/**
	 * On success the returned element already carries the captured amount and CAPTURE type; it
	 * moves from the pre-auth list to the turnover.
	 */
	private void processBookTotal(byte[] requestByteArray) {
		ZVTSimulatorTransaction tra = processFormerPreAuth(requestByteArray, TransactionType.CAPTURE);
		if (tra.getRc() == ResponseCodes.NO_ERROR) {
			preAuths.remove(tra);
			turnOver.add(tra);
		}
	}

	/**
	 * Collect, top-up, redeem and balance of the card's bonus points: the amount's cents are the
	 * points (redeemed without the amount: the points asked for). No money moves, so nothing enters
	 * the turnover; the answer carries the card's points and their worth.
	 */
	private void processLoyalty(byte[] requestByteArray) {
		// No money moves in a loyalty command, so nothing is added to the turnover.
		if (!checkAPDULength(requestByteArray)) {
			sendNegativeACK();
			return;
		}
		sendPositiveACK();
		terminalCompute(1000);
		String type = findTAG(TAG.BONUS_POINTS_TRANSACTION_TYPE, requestByteArray);
		String amount = findBMP(BMP.AMOUNT, requestByteArray);
		// The amount BMP wins over the points tag. Its BCD digits are read as a plain number: an
		// amount of 15.00, encoded "000000001500", gives 1500 points.
		String points = amount.isEmpty() ? findTAG(TAG.NUMBER_OF_BONUS_POINTS, requestByteArray) : amount;
		long requested = points.isEmpty() ? 0 : Long.parseLong(points);
		// Same card for simulation
		TestCards card = TestCards.getCreditCard();
		// Points are kept per PAN, and a card never seen before starts at 0.
		long balance = bonusPoints.containsKey(card.getPan()) ? bonusPoints.get(card.getPan()) : 0;
		ResponseCodes rc = ResponseCodes.NO_ERROR;
		// Worked cases with a balance of 1000: redeem 1500 is declined and the balance stays 1000;
		// redeem 300 leaves 700; an enquiry leaves 1000; any other type, such as collect 500,
		// gives 1500.
		if (type.equals(BonusPointsTransactionType.REDEEM_BONUS_POINTS.toString())) {
			if (requested > balance) {
				rc = ResponseCodes.ERROR_DECLINED;
			} else {
				balance -= requested;
			}
		} else if (!type.equals(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS.toString())) {
			balance += requested;
		}
		// The balance is stored even when it did not change, so the card has an entry from then
		// on.
		bonusPoints.put(card.getPan(), balance);
		receiptNo++;
		// The amount shown is the points divided by 100, so 1500 points become 15.0. A request
		// carrying only the points tag shows an amount of 0.
		lastTransaction = new ZVTSimulatorTransaction(null, card, (amount.isEmpty() ? 0 : requested / 100.0), 0.0,
				null, getTraceNumberFormat(), rc, getReceiptNo(), currency);
		lastTransaction.setBonusPoints(balance);
		// The points go in the TLV container, which stays on from now on.
		useTLV = true;
		// A status information and a completion are sent, but no receipts.
		sendMessage(createStatusInformationMessage(lastTransaction), 500);
		sendCompletion(800);
	}

	/**
	 * Only an approved refund goes into the turnover; a scripted error or abort outcome is
	 * dropped.
	 */
	private void processRefund(byte[] requestByteArray) {
		ZVTSimulatorTransaction tra = processTransaction(requestByteArray, TransactionType.REFUND);
		if (tra.getRc() == ResponseCodes.NO_ERROR) {
			turnOver.add(tra);
		}
	}

	/**
	 * As with refunds, only an approved purchase enters the turnover that totals and reversals
	 * read.
	 */
	private void processAuthorization(byte[] requestByteArray) {
		ZVTSimulatorTransaction tra = processTransaction(requestByteArray, TransactionType.PURCHASE);
		if (tra.getRc() == ResponseCodes.NO_ERROR) {
			turnOver.add(tra);
		}
	}

	/**
	 * On a length or currency rejection, lastTransaction stays unchanged and a transaction that is
	 * not approved is returned. Callers decide what to keep from its result code.
	 */
	private ZVTSimulatorTransaction processTransaction(byte[] requestByteArray, TransactionType transactionType) {

		// Every rejection before the approval path returns a new ERROR_NOT_ALLOWED transaction and
		// leaves lastTransaction as it was.
		if (!checkAPDULength(requestByteArray)) {
			sendNegativeACK();
			return new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.ERROR_NOT_ALLOWED);
		}

		double amount;
		try {
			// A missing or unreadable amount BMP counts as 0, which with an age-check tag selects
			// AUTH_AGE_CHECK below.
			amount = Helper.BCDAmountToDouble(findBMP(BMP.AMOUNT, requestByteArray));
		} catch (Exception e) {
			log.info("No amount was send!");
			amount = 0;
		}

		// The type can be upgraded. A tip above 0 gives PURCHASE_WITH_TIP, whatever type was asked
		// for. An age-check tag then overrides that: with amount 0 the type becomes
		// AUTH_AGE_CHECK, otherwise PURCHASE_WITH_AGE_CHECK.
		TransactionType usedTransactionType = transactionType;
		double tipAmount = 0;
		// The variable first holds the tip tag's value and is then reused for the reference.
		String reference = findTAG(TAG.TIP_AMOUNT, requestByteArray);
		if (!reference.isEmpty()) {
			tipAmount = Helper.BCDAmountToDouble(reference);
			if (tipAmount > 0) {
				usedTransactionType = TransactionType.PURCHASE_WITH_TIP;
			}
		}

		reference = findTAG(TAG.REFERENCE, requestByteArray);
		if (!reference.isEmpty()) {
			reference = Helper.hexToASCII(reference);
		} else {
			reference = "";
		}
		
		String temp = findTAG(TAG.AGE_CHECK, requestByteArray);
		if(!temp.isEmpty()) {
			usedTransactionType = (amount == 0 ? TransactionType.AUTH_AGE_CHECK : TransactionType.PURCHASE_WITH_AGE_CHECK);
		}
		
		// A currency code in the request must be a key of numericToCurrency; otherwise the
		// supported list is logged and the command is refused with "846F00". A valid code only
		// chooses the constructor form that takes the configured currency. The status information
		// always uses the configured currency.
		String cur = findBMP(BMP.CC, requestByteArray);
		if (!cur.isEmpty()) {
			if (!ApplicationLayer.numericToCurrency.containsKey(cur)) {
				StringBuilder sb = new StringBuilder();
				boolean start = true;

				// Builds the supported list as "code=name, code=name" for the log line only.
				for (String s: ApplicationLayer.numericToCurrency.keySet()) {
					if(!start) {
						sb.append(", ");
					}
					
					sb.append(s).append("=").append(ApplicationLayer.numericToCurrency.get(s));
					start = false;
				}
				
				log.info("Got wrong currency code: " + cur + " only " + sb.toString() + " is supported!");
				sendNegativeACK("6F");
				return new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.ERROR_NOT_ALLOWED);
			}
		}
		
		// Special amounts pick scripted outcomes: 99 and 9.9 abort, 99.1 and 9.1 end in a system
		// error, 26.1, 26.2, 26.3 and 26.4 choose an age-check result, and the amounts below choose
		// a test card. Any other amount is approved with a random card.
		if (amount == 99) {
			// specialAmount that leads to abort
			sendPositiveACK();
			// Intermediate messages are sent only when the config byte from the registration asks
			// for status information. Otherwise the terminal just waits, here 1000 ms in total.
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010A", 250);
				sendMessage("04FF010D", 800);
				sendMessage("04FF0157", 400);
			} else {
				terminalCompute(200 + 400 + 400);
			}
			if (!cur.isEmpty()) {
				// An abort answer has no type and no card, and receipt number 0; the receipt
				// counter is not raised.
				lastTransaction = new ZVTSimulatorTransaction(null, null, amount, tipAmount, reference,
						getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, 0, currency);
			} else {
				lastTransaction = new ZVTSimulatorTransaction(null, null, amount, tipAmount, reference,
						getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, 0);
			}
			// An abort sends no receipts, only the status information and the completion.
			sendMessage(createStatusInformationMessage(lastTransaction), 550);
			sendCompletion(650);
		} else if (amount == 9.9) {
			// specialAmount that leads to abort
			sendPositiveACK();
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010A", 250);
				sendMessage("04FF010D", 800);
				sendMessage("04FF0157", 400);
			} else {
				terminalCompute(200 + 400 + 400);
			}
			if (!cur.isEmpty()) {
				lastTransaction = new ZVTSimulatorTransaction(null, null, amount, tipAmount, reference,
						getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, 0, currency);
			} else {
				lastTransaction = new ZVTSimulatorTransaction(null, null, amount, tipAmount, reference,
						getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, 0);
			}
			sendMessage(createStatusInformationMessage(lastTransaction), 550);
			sendCompletion(650);
		} else if (amount == 99.1 || amount == 9.1) {
			// specialAmount that leads to systemerror
			sendPositiveACK();
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010E", 250);
				sendMessage("04FF011D", 2300);
			} else {
				terminalCompute(200 + 2300);
			}
			// A scripted system error still uses up a receipt number and sends receipts for it.
			receiptNo++;
			if (!cur.isEmpty()) {
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, TestCards.getRandomTestCard(),
						amount, tipAmount, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR, receiptNo, currency);
			} else {
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, TestCards.getRandomTestCard(),
						amount, tipAmount, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR, receiptNo);
			}
			sendMessage(createStatusInformationMessage(lastTransaction), 550);
			sendReceipts();
			sendCompletion(650);
		} else if (amount == 26.1 || amount == 26.2 || amount == 26.3 || amount == 26.4) {
			sendPositiveACK();
			// kind of authentication test!
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010E", 250);
				sendMessage("04FF011D", 2300);
			} else {
				terminalCompute(200 + 2300);
			}
			receiptNo++;
			// The amount is scaled to cents to choose the case: 26.2 times 100 casts to 2620,
			// which gives an approved transaction with MIN_AGE_REACHED; 26.1 gives 2610, which is
			// ERROR_NOT_ALLOWED with MIN_AGE_NOT_REACHED.
			switch ((int) (amount * 100)) {
			case 2640:
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, TestCards.getRandomTestCard(),
						amount, tipAmount, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR,
						receiptNo, AgeVerificationAnswer.VERIFICATION_NOT_SUPPORTED);
				break;
			case 2630:
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, TestCards.getRandomTestCard(),
						amount, tipAmount, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR,
						receiptNo, AgeVerificationAnswer.CARD_NOT_SUPPORTED);
				break;
			case 2620:
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, TestCards.getRandomTestCard(),
						amount, tipAmount, reference, getTraceNumberFormat(), ResponseCodes.NO_ERROR,
						receiptNo, AgeVerificationAnswer.MIN_AGE_REACHED);
				break;
			case 2610:
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, TestCards.getRandomTestCard(),
						amount, tipAmount, reference, getTraceNumberFormat(), ResponseCodes.ERROR_NOT_ALLOWED,
						receiptNo, AgeVerificationAnswer.MIN_AGE_NOT_REACHED);
				break;
			}
											
			// createStatusInformationMessage adds the age verification tag only for
			// PURCHASE_WITH_AGE_CHECK and only inside a TLV container, so both the type and useTLV
			// are forced here.
			if(!lastTransaction.ageCheckVar.isEmpty()) {
				log.debug("AgeCheck resp: " + AgeVerificationAnswer.fromHexValue(lastTransaction.ageCheckVar));
				lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_AGE_CHECK);
				useTLV = true;
			}

			sendMessage(createStatusInformationMessage(lastTransaction), 550);
			sendReceipts();
			sendCompletion(650);
		} else {
			sendPositiveACK();
			// normal
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010A", 300);
				// A pre-authorisation gets one more intermediate message than the other types.
				if (usedTransactionType == TransactionType.PREAUTH) {
					sendMessage("04FF0117", 600);
				}
				sendMessage("04FF010E", 800);
				sendMessage("04FF015C", 5200);
			} else {
				terminalCompute(200 + 500 + 1200 + 3300);
			}
			// The flag is set either by readAcknowledgement during the intermediate messages or by
			// an abort waiting on the stream. The abort ends with a completion only: no status
			// information, no receipt and no new receipt number.
			if (isAborted()) {
				// the ECR aborted the payment: it ends with the abort answer
				lastTransaction = new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT);
				sendCompletion(200);
				return lastTransaction;
			}
			// Test Cards for transaction type selection
			TestCards card = TestCards.getRandomTestCard();
			if (amount == 98.0 || amount == 8.0) {
				card = TestCards.getCreditCard();
			} else if (amount == 98.1 || amount == 8.1) {
				card = TestCards.getMasterCard();
			} else if (amount == 98.2 || amount == 8.2) {
				card = TestCards.getVisa();
			} else if (amount == 98.3 || amount == 8.3) {
				card = TestCards.getSignatureBasedCreditCard();
			} else if (amount == 97.0 || amount == 7.0) {
				card = TestCards.getDebitCard();
			} else if (amount == 97.1 || amount == 7.1) {
				card = TestCards.getMaestro();
			} else if (amount == 97.2 || amount == 7.2) {
				card = TestCards.getMasterCardDebit();
			} else if (amount == 97.3 || amount == 7.3) {
				card = TestCards.getMaestroCtlsNoCVM();
			} else if (amount == 97.4 || amount == 7.4) {
				card = TestCards.getMaestroCtlsPin();
			} else if (amount == 97.5 || amount == 7.5) {
				card = TestCards.getMaestroChipPin();
			} else if (amount == 110.0) {
				// random tip amount between 1.2 and 2.2, added to the amount
				tipAmount = new Random().nextDouble() + 1.2;
				amount = amount + tipAmount;
			}
						
			// A pre-authorisation always uses the credit test card, whatever amount chose above.
			if (usedTransactionType == TransactionType.PREAUTH) {
				// Same credit card for simulation
				card = TestCards.getCreditCard();
			}

			// The counter is raised before the transaction is built, so the transaction carries
			// the current value that a reversal must later match.
			receiptNo++;
			if (!cur.isEmpty()) {
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, card,
						amount, tipAmount, reference, getTraceNumberFormat(),
						ResponseCodes.NO_ERROR, getReceiptNo(), currency);
			} else {
				lastTransaction = new ZVTSimulatorTransaction(usedTransactionType, card,
						amount, tipAmount, reference, getTraceNumberFormat(),
						ResponseCodes.NO_ERROR, getReceiptNo());
			}

			sendMessage(createStatusInformationMessage(lastTransaction), 500);
			sendReceipts();
			sendCompletion(800);
		}
		return lastTransaction;

	}

	/**
	 * Nine bytes are the smallest request: a three-byte header, the 3-byte password and the
	 * receipt number with its BMP byte. Only the most recent transaction can be reversed.
	 */
	private void processReversal(byte[] requestByteArray) {

		if (requestByteArray.length < 9) {
			sendNegativeACK();
			log.info("APDU has not the minimum length - 3 byte password + 2 byte receipt no");
		} else {
			if (!checkAPDULength(requestByteArray)) {
				sendNegativeACK();
			} else {
				sendPositiveACK();
				terminalCompute(500);
				ZVTSimulatorTransaction tra = null;
				// The receipt number's BCD digits are parsed as a decimal number, so "0012" gives
				// 12.
				String rNo = findBMP(BMP.RECEIPT_NO, requestByteArray).toString();
				int requestedReceiptNo = Integer.parseInt(rNo);
				Double amount = null;
				try {
					amount = Helper.BCDAmountToDouble(findBMP(BMP.AMOUNT, requestByteArray));
				} catch (Exception ignore) {
					// There might no amount be send, so catch is fine.
				}

				// The newest pre-authorisation is chosen when the last transaction was one;
				// otherwise the newest turnover entry is.
				if (lastTransaction != null && lastTransaction.getTransactionType() == TransactionType.PREAUTH) {
					if (preAuths != null && !preAuths.isEmpty()) {
						tra = preAuths.get(preAuths.size() - 1);
					}
				} else if (turnOver != null && !turnOver.isEmpty()){
					tra = turnOver.get(turnOver.size() - 1);
				}

				// The requested number must equal both the candidate's receipt number and the
				// current counter, so any receipt printed since then blocks the reversal. An
				// amount, if sent, must match exactly.
				if (tra != null && tra.getReceiptNo() == requestedReceiptNo
						&& getReceiptNo() == requestedReceiptNo
						&& (amount == null || Double.compare(amount, tra.getAmount()) == 0)) {
					// receipt matches the last transaction, reverse it
					tra.setOriginalTransactionType(tra.getTransactionType());
					tra.setTransactionType(TransactionType.CANCEL);
					// Because of the check above, receiptNo still equals the requested number
					// here. If a purchase had receipt 12 and the counter is 12, the cancel keeps
					// 12 and the counter moves to 13, so a second reversal of 12 fails.
					tra.createNewTracenumber();
					tra.setReceiptNo(receiptNo);
					tra.resetReceiptByInitialTx();
					receiptNo++;
					if (ConfigByte.isEcrRequiredStatusInformation()) {
						sendMessage("04FF010E", 1000);
						sendMessage("04FF015C", 5000);
					} else {
						terminalCompute(6000);
					}
					sendMessage(createStatusInformationMessage(tra), 650);
					// lastTransaction must be set before sendReceipts, which prints the receipts
					// of lastTransaction.
					lastTransaction = tra;
					sendReceipts();
					sendCompletion(200);
					// remove tx from turnover
					turnOver.remove(tra);
				} else {
					// reversal not possible
					terminalCompute(500);
					if (ConfigByte.isEcrRequiredStatusInformation()) {
						sendMessage("04FF010D", 200);
						terminalCompute(150);
					}
					// A matching receipt number with a later receipt or a different amount answers
					// ABORTKEY_OR_TIMEOUT; an unknown number answers REVERSAL_NOT_POSSIBLE. No
					// receipts are sent in either case.
					if(tra != null && tra.getReceiptNo() == requestedReceiptNo) {
						lastTransaction = new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT);
					} else {
						lastTransaction = new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.REVERSAL_NOT_POSSIBLE);
					}
					sendMessage(createStatusInformationMessage(lastTransaction), 150);
					sendCompletion(800);
				}
			}
		}
	}

	/**
	 * Handles both pre-auth cancel and capture. The pre-authorisation is found by the long trace
	 * number tag, and the last match in the list wins. A capture needs a non-zero amount no higher
	 * than the pre-authorised one: 30.00 against 50.00 is booked as 30.00, while 60.00 fails. A
	 * cancel needs no amount, or exactly the pre-authorised one.
	 */
	private ZVTSimulatorTransaction processFormerPreAuth(byte[] requestByteArray, TransactionType transactionType) {
		if (requestByteArray.length < 6) {
			sendNegativeACK();
			log.info("APDU has not the minimum length - 2 byte receipt no");
		} else {
			if (!checkAPDULength(requestByteArray)) {
				sendNegativeACK();
			} else {
				sendPositiveACK();
				terminalCompute(500);
				ZVTSimulatorTransaction tra = null;
				String trNo = findTAG(TAG.TRACE_NUMBER_LONG, requestByteArray);
				Double amount = null;

				try {
					amount = Helper.BCDAmountToDouble(findBMP(BMP.AMOUNT, requestByteArray));
				} catch (Exception ignore) {
					// ignored
				}

				// An empty or missing trace number tag matches only a transaction whose trace
				// number is also empty.
				for (ZVTSimulatorTransaction t : preAuths) {
					if (t.getTracenumber().equals(trNo)) {
						tra = t;
					}
				}

				if (tra != null && (transactionType == TransactionType.CAPTURE && (amount != null && amount != 0 && amount <= tra.getAmount()) ||
						(transactionType == TransactionType.PREAUTH_CANCEL && (amount == null || Double.compare(amount, tra.getAmount()) == 0)))) {
					receiptNo++;
					if (transactionType == TransactionType.PREAUTH_CANCEL) {
						// A cancel replaces the card with getSVKCard and keeps the amount; a
						// capture keeps the card and takes the captured amount.
						tra.setCard(TestCards.getSVKCard());
						tra.setOriginalTransactionType(tra.getTransactionType());
						tra.setTransactionType(TransactionType.PREAUTH_CANCEL);
					} else if (transactionType == TransactionType.CAPTURE) {
						tra.setOriginalTransactionType(tra.getTransactionType());
						tra.setTransactionType(TransactionType.CAPTURE);
						tra.setAmount(amount);
					}
					// The receipt number is set after the counter was raised, so the follow-up
					// gets a new number, unlike a reversal.
					tra.resetReceiptByInitialTx();
					tra.setReceiptNo(receiptNo);
					tra.setRc(ResponseCodes.NO_ERROR);
					tra.createNewTracenumber();
					if (ConfigByte.isEcrRequiredStatusInformation()) {
						sendMessage("04FF010E", 1000);
						sendMessage("04FF015C", 5000);
					} else {
						terminalCompute(6000);
					}
					sendMessage(createStatusInformationMessage(tra), 650);
					// Set before sendReceipts, which prints the receipts of lastTransaction.
					lastTransaction = tra;
					sendReceipts();
					sendCompletion(200);
				} else {
					// A failure also uses up a receipt number and sends receipts. With a trace
					// number given, the answer is declined when the last transaction had a card,
					// or a system error with getSVKCard when it had none. Without a trace number,
					// or with no last transaction, the answer is an abort.
					terminalCompute(500);
					if (ConfigByte.isEcrRequiredStatusInformation()) {
						sendMessage("04FF010E", 200);
						sendMessage("04FF011D", 600);
					}
					receiptNo++;

					if (lastTransaction != null && lastTransaction.getCard() != null && !trNo.isEmpty()) {
						lastTransaction = new ZVTSimulatorTransaction(transactionType,
								lastTransaction.getCard(), lastTransaction.getAmount(),
								lastTransaction.getTipAmount(), null, traceNumberFormat,
								ResponseCodes.ERROR_DECLINED, getReceiptNo());
					} else if (lastTransaction != null && lastTransaction.getCard() == null && !trNo.isEmpty()) {

						if(currency != null && !currency.isEmpty()) {
							lastTransaction = new ZVTSimulatorTransaction(transactionType,
									TestCards.getSVKCard(), 0.0, 0.0, "",
									traceNumberFormat, ResponseCodes.ERROR_SYSTEMERROR, getReceiptNo());
						} else {
							lastTransaction = new ZVTSimulatorTransaction(transactionType,
									TestCards.getSVKCard(), 0.0, null,
									traceNumberFormat, ResponseCodes.ERROR_SYSTEMERROR, getReceiptNo());
						}
					} else {
						lastTransaction = new ZVTSimulatorTransaction(null, null, null, null, getTraceNumberFormat(),
								ResponseCodes.ABORTKEY_OR_TIMEOUT, getReceiptNo());
					}
					sendMessage(createStatusInformationMessage(lastTransaction), 150);
					sendReceipts();
					sendCompletion(800);
				}
			}
		}
		// Every path returns lastTransaction; after a length rejection it is whatever the previous
		// command left.
		return lastTransaction;
	}

	/**
	 * Six bytes are the smallest request: the header and the 3-byte password. Without a previous
	 * transaction an abort status is sent and no receipt.
	 */
	private void processRepeatReceipt(byte[] requestByteArray) {
		if (requestByteArray.length < 6) {
			sendNegativeACK();
			log.info("APDU has not the minimum length - 3 byte password");
		} else {
			if (!checkAPDULength(requestByteArray)) {
				sendNegativeACK();
			} else {
				sendPositiveACK();
				if (lastTransaction == null) {
					ZVTSimulatorTransaction abortAnswer = new ZVTSimulatorTransaction(null, null, null, null,
							getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, getReceiptNo());
					sendMessage(createStatusInformationMessage(abortAnswer), 150);
					sendCompletion(1200);
				} else {
					sendMessage(createStatusInformationMessage(lastTransaction), 650);
					// the copies of the receipts, marked as such
					for (String r : lastTransaction.getReceiptCopy()) {
						sendMessage(r, 1000);
					}
					sendCompletion(800);
				}
			}
		}
	}

	/**
	 * The totals are built from the current turnover and the receipt number that the dispatcher
	 * has just raised. On a close batch the turnover, counter and day count are reset only after
	 * the receipts, so the receipts still list the closed transactions. Pre-authorisations stay
	 * open across a close batch.
	 */
	private void processTurnoverTotalsCloseBatch(byte[] requestByteArray, boolean closeBatch) {
		if (!checkAPDULength(requestByteArray)) {
			sendNegativeACK();
		} else {
			sendPositiveACK();
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010E", 200);
				sendMessage("04FF015C", 2200);
			} else {
				terminalCompute(200 + 2000);
			}
			lastTransaction = new ZVTSimulatorAdministrativeTransaction(
					(closeBatch ? TransactionType.CLOSE_BATCH : TransactionType.BATCH_TOTALS), getTraceNumberFormat(),
					ResponseCodes.NO_ERROR, receiptNo, turnOver);
			sendMessage(createStatusInformationMessage(lastTransaction), 650);
			sendReceipts();
			if (closeBatch) {
				turnOver = new LinkedList<ZVTSimulatorTransaction>();
				endOfDayCount += 1;
				receiptNo = 0;
			}
			sendCompletion(500);
		}
	}

	/**
	 * A diagnosis sends receipts and a completion but no status information. It replaces
	 * lastTransaction, so a receipt copy repeats the diagnosis.
	 */
	private void processDiagnosis(byte[] requestByteArray) {
		if (!checkAPDULength(requestByteArray)) {
			sendNegativeACK();
		} else {
			sendPositiveACK();
			if (ConfigByte.isEcrRequiredStatusInformation()) {
				sendMessage("04FF010E", 200);
				sendMessage("04FF015C", 2200);
			} else {
				terminalCompute(2000);
			}
			lastTransaction = new ZVTSimulatorAdministrativeTransaction(TransactionType.DIAGNOSIS, getTraceNumberFormat(),
					ResponseCodes.DIAGNOSIS_NO_ERROR, receiptNo);
			sendReceipts();
			sendCompletion(600);
		}
	}

	/**
	 * Log-off only acknowledges and clears the config byte, which turns intermediate status
	 * information off until the next registration.
	 */
	private void processLogoff(byte[] requestByteArray) {
		if (!checkAPDULength(requestByteArray)) {
			sendNegativeACK();
		} else {
			sendPositiveACK();
			ConfigByte.setConfigByte((byte) 0x00);
		}
	}

	/**
	 * The reply is the same fixed message whatever state the simulator is in.
	 */
	private void processStatusEnquiry(byte[] requestByteArray) {
		if (!checkAPDULength(requestByteArray)) {
			sendNegativeACK();
		} else {
			sendPositiveACK();
			sendMessage("060F17F0F1F9686F626578205433205357323032303032313200", 200);
		}
	}

	/**
	 * Seven bytes are the smallest request: the header, the 3-byte password and the config byte.
	 * The config byte is stored and decides isEcrRequiredStatusInformation for later commands.
	 * After it may come a two-byte currency code. Then follow entries of 03 with one service byte,
	 * or 06, which turns on the TLV container and ends parsing; any other byte also ends parsing.
	 */
	private void processRegistration(byte[] requestByteArray) {
		if (requestByteArray.length < 7) {
			sendNegativeACK();
			log.info("APDU has not the minimum length - 3 byte password + 1 byte config byte");
		} else {
			if (!checkAPDULength(requestByteArray)) {
				sendNegativeACK();
			} else {
				sendPositiveACK();
				String password = Helper
						.byteArrayToHex(new byte[] { requestByteArray[3], requestByteArray[4], requestByteArray[5] });
				log.debug("Password: " + password);
				String configByte = Helper.byteArrayToHex(new byte[] { requestByteArray[6] });
				log.debug("ConfigByte: " + configByte);
				ConfigByte.setConfigByte(requestByteArray[6]);
				
				String cur = "";
				LinkedList<Byte> remaining;
				if(requestByteArray.length > 7) {
					remaining = new LinkedList<>();
					
					for (int i = 7; i < requestByteArray.length; i++) {
						remaining.add(requestByteArray[i]);
					}
					
					// Two currency bytes such as 09 78 form the key "0978". An unknown key maps to
					// null, and setCurrency then keeps the current currency.
					cur = Helper.byteArrayToHex(new byte[] {remaining.get(0), remaining.get(1)});
					log.debug("Currency: " + ApplicationLayer.numericToCurrency.get(cur));
					setCurrency(ApplicationLayer.numericToCurrency.get(cur));
					remaining = new LinkedList<Byte>(remaining.subList(2, remaining.size()));
					
					while (remaining.size() > 0) {
						switch (Helper.getUnsignedByte(remaining.get(0))) {
						case 0x03:
							log.debug("Service-Byte: " + Helper.byteArrayToHex(new byte[] { remaining.get(1) }));
							remaining = new LinkedList<Byte>(remaining.subList(2, remaining.size()));
							break;
						case 0x06:
							log.debug("Got TLV-Container, will send TLV container after transaction..");
							useTLV = true;
							remaining = new LinkedList<Byte>();
							break;
						default:
							log.debug("Can't parse all bytes: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
							remaining = new LinkedList<Byte>();
						}
					}
				}
				
				// A known currency code is answered with the TID left-padded with zeros to eight
				// digits, so "123" becomes "00000123". A missing or unknown code gets the other
				// answer, carrying the configured currency's code.
				if (!cur.isEmpty() && ApplicationLayer.numericToCurrency.containsKey(cur)) {
					sendMessage("060F0529" + String.format("%8s", tid).replace(' ', '0'), 200);
				} else {
					sendMessage("841E036F" + ApplicationLayer.currencyLookupDictionary.get(currency), 200);
				}
			}
		}
	}

	/**
	 * Each receipt waits 1000 ms and is resent until acknowledged. The receipts come from the
	 * static lastTransaction, so callers set it first.
	 */
	private void sendReceipts() {
		for (String r : lastTransaction.getReceipts()) {
			sendMessage(r, 1000);
		}
	}

	/**
	 * The parameter hides the static field of the same name, so the message describes the
	 * transaction passed in. BMPs are appended as tag plus value in a fixed order. Totals and
	 * pre-auth cancels omit the amount here, and totals add their amount later. The CC BMP always
	 * uses the configured currency and is left out only for a diagnosis.
	 */
	private String createStatusInformationMessage(ZVTSimulatorTransaction lastTransaction) {
		boolean isEndOfDay = (lastTransaction.getTransactionType() == TransactionType.CLOSE_BATCH
				? true
				: (lastTransaction.getTransactionType() == TransactionType.BATCH_TOTALS ? true : false));
		boolean isDiagnosis = (lastTransaction.getTransactionType() == TransactionType.DIAGNOSIS ? true : false);
		boolean isPreAuth = (lastTransaction.getTransactionType() == TransactionType.PREAUTH ? true : false);
		boolean isPreAuthCancel = (lastTransaction.getTransactionType() == TransactionType.PREAUTH_CANCEL ? true
				: false);

		String bmpcontainer = "";
		
		if (lastTransaction.getRc() != null)
			bmpcontainer += BMP.RESULT_CODE + lastTransaction.getRc().getRC();

		if (!isEndOfDay && !isPreAuthCancel && lastTransaction.getAmount() != null)
			bmpcontainer += BMP.AMOUNT + Helper.getBCDAmount(lastTransaction.getAmount());

		bmpcontainer += BMP.TIME + sdfTime.format(lastTransaction.getTransactionDate());
		bmpcontainer += BMP.DATE + sdfDate.format(lastTransaction.getTransactionDate());
		if (lastTransaction.getCard() != null)
			if (lastTransaction.getCard().getExp() != null)
				bmpcontainer += BMP.EXPIRE + lastTransaction.getCard().getExp();
		if (lastTransaction.getCard() != null)
			if (lastTransaction.getCard().getPan() != null)
				bmpcontainer += BMP.PAN + Helper.calcLLVARLength(lastTransaction.getCard().getPan())
						+ lastTransaction.getCard().getPan();
		if (!isDiagnosis)
			bmpcontainer += BMP.CC + ApplicationLayer.currencyLookupDictionary.get(currency);
		if (lastTransaction.getCard() != null) {
			// When a card is present, the result code is expected to be set.
			if (lastTransaction.getRc().RC_FROM_AS != null) {
				bmpcontainer += BMP.RESULT_CODE_AS + lastTransaction.getRc().getRCfromAS();
			}
		}

		// Totals carry no terminal ID and no receipt number. Both values are left-padded with
		// zeros to twice the BMP's length in hex digits, so with a two-byte receipt field, receipt
		// 7 becomes "0007".
		if (!isEndOfDay)
			bmpcontainer += BMP.TERMINAL_ID
					+ String.format("%" + BMP.TERMINAL_ID.length * 2 + "s", getTid()).replace(' ', '0');
		if (!isEndOfDay)
			bmpcontainer += BMP.RECEIPT_NO
					+ String.format("%" + BMP.RECEIPT_NO.length * 2 + "s", lastTransaction.getReceiptNo()).replace(' ', '0');
		// Format 1 puts a fixed all-zero trace BMP here and the real trace number in the TLV
		// container further down.
		if (getTraceNumberFormat() == 1 && (lastTransaction.getAmount() != null || isDiagnosis)) {
			bmpcontainer += BMP.TRACE + "000000";
		}
		if (isEndOfDay && lastTransaction.getAmount() != null && lastTransaction.getAmount() >= 0) {
			bmpcontainer += BMP.AMOUNT + Helper.getBCDAmount(lastTransaction.getAmount());
		}
		if (lastTransaction.getCard() != null)
			if (lastTransaction.getCard().getZVTCardTypeID() != null)
				bmpcontainer += BMP.CARD_TYPE + lastTransaction.getCard().getZVTCardTypeID();
		// The brand is encoded according to the code page setting and preceded by its LLVAR
		// length.
		if (lastTransaction.getCard() != null)
			if (lastTransaction.getCard().getBrand() != null)
				bmpcontainer += BMP.CARD_NAME
						+ Helper.calcLLVARLength(Helper.byteArrayToHex(
								Helper.decodeString(lastTransaction.getCard().getBrand(), isCodepage437())))
						+ Helper.byteArrayToHex(
								Helper.decodeString(lastTransaction.getCard().getBrand(), isCodepage437()));

		// only used if correct transaction and trace number
		if (getTraceNumberFormat() == 2) {
			bmpcontainer += BMP.TRACE + lastTransaction.getTracenumber();
		}
		if (isUseTLV()) {
			String tlv = "";
			
			// add tipp amount value if set
			if (lastTransaction.getTipAmount() > 0) {
				String tmp = Helper.doubleToBCDAmount(lastTransaction.getTipAmount());
				tlv += TAG.TIP_AMOUNT + Helper.calcTLVLength(tmp) + tmp;
			}
			// add reference
			if (isUseReference() && lastTransaction.getReference() != null
					&& !StringHelper.isNullOrEmpty(lastTransaction.getReference()) && !isPreAuth) {
				String tmp = Helper
						.byteArrayToHex(Helper.decodeString("" + lastTransaction.getReference(), isCodepage437()));
				tlv += TAG.REFERENCE + Helper.calcTLVLength(tmp) + tmp;
			}
			
			// check if age verification result is set.
			if(lastTransaction.ageCheckVar != null 
					&& !lastTransaction.ageCheckVar.isEmpty()
					&& lastTransaction.getTransactionType().equals(TransactionType.PURCHASE_WITH_AGE_CHECK)) {
				// The first two hex digits of the stored value are dropped; the rest becomes the
				// tag's value.
				String tmp = lastTransaction.ageCheckVar.substring(2);
				tlv += TAG.AGE_VERIFICATION_RESULT + Helper.calcTLVLength(tmp) + tmp;
				log.debug("Set tag for this tx with ageCheck");
			}
			
			// add transaction details
			if (lastTransaction.getCard() != null) {
				String tlv2 = TAG.CARD_TECHNOLOGY
						+ Helper.calcTLVLength(lastTransaction.getCard().getZVTCardTechnology().toString())
						+ lastTransaction.getCard().getZVTCardTechnology().toString();
				tlv2 += TAG.CARDHOLDER_AUTHENTICATION
						+ Helper.calcTLVLength(lastTransaction.getCard().getZVTCardHolderAuthentication().toString())
						+ lastTransaction.getCard().getZVTCardHolderAuthentication().toString();
				tlv += TAG.PAYMENT_TYPE + Helper.calcTLVLength(tlv2) + tlv2;
			} else {
				// A transaction without a card, other than a diagnosis or totals, is reported as
				// NFC with no cardholder authentication.
				if (lastTransaction.getCard() == null && !isDiagnosis && !isEndOfDay) {
					// no card: contactless without cardholder authentication
					String tlv2 = TAG.CARD_TECHNOLOGY + Helper.calcTLVLength(CardTechnology.NFC.toString())
							+ CardTechnology.NFC;
					tlv2 += TAG.CARDHOLDER_AUTHENTICATION
							+ Helper.calcTLVLength(
									CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION.toString())
							+ CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION;
					tlv += TAG.PAYMENT_TYPE + Helper.calcTLVLength(tlv2) + tlv2;
				}
			}

			if (lastTransaction.getCard() != null) {
				if(lastTransaction.getCard().getAppID() != null && !lastTransaction.getCard().getAppID().isEmpty()) {
					// The application ID and preferred name are wrapped in one APPLICATION tag.
					// The name is always encoded with the code page flag set to true, whatever the
					// config says.
					String tlv2 = TAG.APPLICATION_ID + Helper.calcTLVLength(lastTransaction.getCard().getAppID()) + lastTransaction.getCard().getAppID();
					String tmp = Helper.byteArrayToHex(Helper.decodeString(lastTransaction.getCard().getPrefAppName(), true));
					tlv2 += TAG.APPLICATION_PREFFERED_NAME  + Helper.calcTLVLength(tmp) + tmp;
					tlv2 = TAG.APPLICATION + Helper.calcTLVLength(tlv2) + tlv2;
					 tlv += tlv2;
				}
			}
			
			// add the card's bonus points and their worth after a loyalty command
			if (lastTransaction.getBonusPoints() != null) {
				// Points and their worth use the same 1:100 ratio as processLoyalty: 1500 points
				// are reported with a worth of 15.00.
				String tmp = Helper.getBCDAmount(lastTransaction.getBonusPoints());
				tlv += TAG.NUMBER_OF_REMAINING_POINTS + Helper.calcTLVLength(tmp) + tmp;
				tmp = Helper.getBCDAmount(lastTransaction.getBonusPoints() / 100.0);
				tlv += TAG.BONUS_POINTS_EQUIVALENT_AMOUNT + Helper.calcTLVLength(tmp) + tmp;
			}
			if (getTraceNumberFormat() == 1 && (lastTransaction.getAmount() != null || isDiagnosis || isEndOfDay)) {
				tlv += TAG.TRACE_NUMBER_LONG + Helper.calcTLVLength(lastTransaction.getTracenumber())
						+ lastTransaction.getTracenumber();
			}
			// The TLV container wraps every tag above, then the whole BMP string is prefixed with
			// the status information control field and the APDU length.
			bmpcontainer += BMP.TLV_CONTAINER + Helper.calcTLVLength(tlv) + tlv;
		}
		bmpcontainer = ControlField.STATUS_INFORMATION + Helper.calcAPDULength(bmpcontainer) + bmpcontainer;
		return bmpcontainer;
	}

	/**
	 * Reports the gateway protocol type as CUSTOM.
	 */
	@Override
	public ProtocolType getProtocolType() {
		return ProtocolType.CUSTOM;
	}

	@Override
	public void setInputStream(InputStream in) {
		this.in = in;

	}

	@Override
	public void setOutputStream(OutputStream out) {
		this.out = out;

	}

	/**
	 * Reads one APDU byte by byte and returns its hex, header included. A length byte of 0xFF
	 * means two more length bytes, low byte first: FF 2C 01 gives 1 × 256 + 44 = 300 data bytes. A
	 * read timeout returns null; a first byte of -1 closes the client socket and returns an empty
	 * string.
	 */
	private String readMessage() {
		List<Byte> buffer = new ArrayList<Byte>();
		try {
			byte cla = readByte();
			if (cla == -1) {
				try {
					log.debug("Client closed socket");
					getClientSocket().close();
					return "";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			buffer.add(cla);
			buffer.add(readByte());
			byte len = readByte();
			buffer.add(len);

			int length;
			if (Helper.getUnsignedByte(len) == 255) {
				byte len1 = readByte();
				byte len2 = readByte();
				buffer.add(len1);
				buffer.add(len2);
				length = Helper.getUnsignedByte(len2) * 256 + Helper.getUnsignedByte(len1);
			} else {
				length = Helper.getUnsignedByte(len);
			}

			for (int i = 0; i < length; i++) {
				buffer.add(readByte());
			}
		} catch (TimeoutException e) {
			log.error("Timeout: " + e.getMessage());
			return null;
		}

		int index = 0;
		byte[] message = new byte[buffer.size()];
		for (byte b : buffer) {
			message[index++] = b;
		}
		log.debug("[RECV - HEX] << " + Helper.byteArrayToHex(message));
		return Helper.byteArrayToHex(message);
	}

	protected byte readByte() throws TimeoutException {
		return readByte(TIMEOUT4);
	}

	/**
	 * Each byte is read on a new single-thread executor and waited for up to the timeout; a
	 * TimeoutException passes to the caller. An interrupt or execution failure returns 0, and the
	 * task is cancelled and the executor shut down in every case.
	 */
	protected byte readByte(final int timeoutInMillis) throws TimeoutException {
		int to = (timeoutInMillis <= 0) ? TIMEOUT4 : timeoutInMillis;

		ExecutorService executor = Executors.newSingleThreadExecutor();

		Callable<Integer> readTask = new Callable<Integer>() {

			int tmp = 0;

			@Override
			public Integer call() {
				try {
					tmp = in.read();
				} catch (IOException e) {
				}
				return tmp;
			}
		};

		Future<Integer> pendingRead = executor.submit(readTask);
		int ret = 0;
		try {
			ret = pendingRead.get(to, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException e) {
		} finally {
			pendingRead.cancel(true);
			executor.shutdown();
		}
		return (byte) ret;
	}

	protected void sendPositiveACK() {
		send(POSITIVE_ACK);
	}

	protected void sendNegativeACK() {
		sendNegativeACK("9A00");
	}

	/**
	 * The code is wrapped as "84" + code + "00", so the default gives "849A0000". The receipt copy
	 * is deleted first, so a later repeat-receipt command gets no copy of the refused command.
	 */
	protected void sendNegativeACK(String n_ack) {
		// a negative ACK resets the receipt copy
		ReceiptGenerator.deleteReceiptCopy();
		String n_ack2 = "84" + n_ack + "00";
		send(n_ack2);
	}

	/**
	 * With no transaction a fixed abort completion is sent. Result code "00" gives "060F00"; any
	 * other code is appended to "061E01".
	 */
	protected void sendCompletion(int timeoutInMs) {
		if (lastTransaction == null) {
			sendMessage("061E016C", timeoutInMs);
			return;
		}
		if (lastTransaction.getRc().getRC().equals("00")) {
			sendMessage("060F00", timeoutInMs);
		} else {
			sendMessage("061E01" + lastTransaction.getRc().getRC(), timeoutInMs);
		}
	}

	/**
	 * Waits first, then sends, then reads an answer. While the answer is not the positive ACK,
	 * including a timeout that yields null, the message is resent up to MAX_BLOCKREPEATS times. A
	 * failed write skips the wait for an acknowledgement.
	 */
	protected void sendMessage(final String msg, int timeoutInMs) {
		terminalCompute(timeoutInMs);

		if (send(msg)) {
			int count = 0;
			while (count < this.MAX_BLOCKREPEATS && !Objects.equals(readAcknowledgement(), POSITIVE_ACK)) {
				send(msg);
				count++;
			}
		}
	}

	/**
	 * Reads the ECR's answer to a message. An abort (06 B0) the ECR sent meanwhile marks the
	 * command aborted, and the answer is read after it.
	 */
	private String readAcknowledgement() {
		String answer = readMessage();
		if (ApplicationLayer.getAbortAPDU().equals(answer)) {
			aborted = true;
			answer = readMessage();
		}
		return answer;
	}

	/**
	 * Whether the ECR aborted the command: its abort came in place of an acknowledgement, or waits
	 * unread after the terminal's computing.
	 */
	private boolean isAborted() {
		// Only when no abort has been seen yet and bytes are waiting is one APDU read. Any APDU
		// read here that is not an abort is consumed and dropped.
		try {
			if (!aborted && in.available() > 0) {
				aborted = ApplicationLayer.getAbortAPDU().equals(readMessage());
			}
		} catch (IOException e) {
			log.warn(e.getMessage());
		}
		return aborted;
	}

	/**
	 * Returns false when the write or flush throws, which makes sendMessage skip the
	 * acknowledgement loop.
	 */
	private boolean send(String msg) {
		log.debug("[SEND - HEX] >> " + msg);
		try {
			out.write(Helper.hexStringToByteArray(msg));
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The length byte must equal the bytes after the three-byte header: 06 01 04 followed by four
	 * bytes passes.
	 */
	private boolean checkAPDULength(byte[] requestByteArray) {
		log.debug("Check APDU length");
		int hexL2 = requestByteArray[2];
		if ((requestByteArray.length - 3) != hexL2) {
			log.warn("APDU length not ok!");
			return false;
		} else {
			log.debug("APDU length ok");
			return true;
		}
	}

	/**
	 * Finds a BMP in the APDU
	 * 
	 * @param bmpObj     requested BMP
	 * @param apdu       whole APDU
	 * @return hex value of BMP content without length
	 */
	private String findBMP(BMP bmpObj, byte[] apdu) {

		// BMPs are walked in order from the start index, and each is looked up by its first byte
		// among BMP.values(). Fixed-length BMPs use their defined length; LLVAR, LLLVAR and TLV
		// read their length from the following bytes. Values of BMPs that are not wanted are
		// skipped. The start index is 5 after an extended length, plus 3 for the password of a
		// reversal or refund.
		if (apdu.length > 3) {
			LinkedList<Byte> remaining = new LinkedList<Byte>();

			int startIndex = ((Helper.getUnsignedByte(apdu[2]) == 255) ? 5 : 3);

			final int CLASS = Helper.getUnsignedByte(apdu[0]);
			final int INSTR = Helper.getUnsignedByte(apdu[1]);

			if ((CLASS == ControlField.REVERSAL.CLASS && INSTR == ControlField.REVERSAL.INSTR)
					|| (CLASS == ControlField.REFUND.CLASS && INSTR == ControlField.REFUND.INSTR)) {
				startIndex += 3; // skip the 3 byte password
			}

			for (int i = startIndex; i < apdu.length; i++) {
				remaining.add(apdu[i]);
			}
			if (remaining.isEmpty()) {
				return "";
			}
			boolean contentSearch;
			do {
				contentSearch = false;
				for (BMP b : BMP.values()) {
					if (Helper.getUnsignedByte(remaining.get(0)) == b.BMP) {

						int length = b.length;
						if (b.type.equals("LLVAR")) {
							if (remaining.size() < 3) {
								log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
								return "";
							}
							StringBuilder sb = new StringBuilder();
							// LLVAR digits come as F-prefixed nibbles: F1 F2 formats to "F1F2",
							// parseVarLength strips the F's and gets 12.
							sb.append(String.format("%X%X", remaining.get(1), remaining.get(2)));
							remaining.subList(1, 3).clear();
							length = parseVarLength(sb.toString());
							sb = null;

						} else if (b.type.equals("LLLVAR")) {
							if (remaining.size() < 4) {
								log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
								return "";
							}
							StringBuilder sb = new StringBuilder();
							sb.append(String.format("%X%X%X", remaining.get(1), remaining.get(2), remaining.get(3)));
							remaining.subList(1, 4).clear();
							length = parseVarLength(sb.toString());
							sb = null;

						} else if (b.type.equals("TLV")) {
							if (remaining.size() < 2) {
								log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
								return "";
							}
							// TLV lengths below 0x81 are one byte, 0x81 is followed by one length
							// byte, and 0x82 by two bytes, high byte first.
							if ((Helper.getUnsignedByte(remaining.get(1)) < 0x81)) {
								length = Helper.getUnsignedByte(remaining.get(1));

								remaining.subList(1, 2).clear();

							} else if (Helper.getUnsignedByte(remaining.get(1)) == 0x81 && remaining.size() >= 3) {
								length = Helper.getUnsignedByte(remaining.get(2));
								remaining.subList(1, 3).clear();
							} else if (Helper.getUnsignedByte(remaining.get(1)) == 0x82 && remaining.size() >= 4) {
								length = (Helper.getUnsignedByte(remaining.get(2)) * 256) + Helper.getUnsignedByte(remaining.get(3));
								remaining.subList(1, 4).clear();
							} else if (Helper.getUnsignedByte(remaining.get(1)) <= 0x82) {
								log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
								return "";
							}
						}

						// A length running past the remaining bytes ends the search with an empty
						// result rather than reading out of range.
						if (length < 0 || length + 1 > remaining.size()) {
							log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
							return "";
						}
						
						String ret = Helper
								.byteArrayToHex(Helper.byteListToByteArray(new LinkedList<Byte>(remaining.subList(1, length + 1))));
						remaining.subList(0, length + 1).clear();
						if (bmpObj == b) {
							return ret;
						} else {
							contentSearch = true;
						}
						break;
					}
				}
				// An unknown BMP byte stops the walk, and the method returns an empty string.
				if (!contentSearch) {
					log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(remaining)));
				}
			} while (remaining.size() > 0 && contentSearch);
		}
		return "";
	}

	/**
	 * Strips every F and parses the rest as decimal; digits that still don't parse give -1, which
	 * findBMP rejects.
	 */
	private static int parseVarLength(String digits) {
		try {
			return Integer.parseInt(digits.replaceAll("F", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Find TAG in TLV-Container
	 * 
	 * @param wantedTag  tag to search for
	 * @param apdu       whole APDU, with tag and whole length
	 * @return value of TAG
	 */
	private String findTAG(TAG wantedTag, byte[] apdu) {
		// Searches the TLV container BMP's content, or nothing when the APDU has none, and returns
		// the wanted tag's value as hex or an empty string. Lengths follow the same 81/82 rules as
		// findBMP, and a larger length byte counts as 0.
		byte[] tlv = Helper.hexStringToByteArray(findBMP(BMP.TLV_CONTAINER, apdu));

		LinkedList<Byte> remaining = new LinkedList<Byte>();

		for (byte b : tlv) {
			remaining.add(b);
		}

		while (remaining.size() > 0) {
			boolean isList = true;

			do {
				if (remaining.isEmpty()) {
					return "";
				}
				// Bit 5 of the first tag byte (0x20) marks a constructed tag, such as E1: its
				// content is not skipped, so the next pass reads its first inner tag.
				isList = (BitSet.valueOf(new byte[] { remaining.get(0) }).get(5) ? true : false);
				// Masked, so a tag byte above 0x7F (E1, C1) compares with the TAG values.
				int tag = Helper.getUnsignedByte(remaining.get(0));

				int count = 1;
				// A first byte of 0x1F starts a multi-byte tag. Following bytes are appended while
				// their bit 7 is set, so 1F 10 gives the tag 0x1F10.
				if (remaining.get(0) == 0x1F || remaining.get(0) == 0xFF) {
					BitSet b;
					do {
						if (count >= remaining.size()) {
							log.warn("Can't parse TLV container");
							return "";
						}
						b = BitSet.valueOf(new byte[] { remaining.get(count) });
						tag = Integer
								.parseInt(String.format("%02X", tag) + String.format("%02X", remaining.get(count)), 16);
						count++;
					} while (b.get(7));
				}
				remaining.subList(0, count).clear();
				if (remaining.isEmpty()) {
					log.warn("Can't parse TLV container");
					return "";
				}
				int length;
				if (Helper.getUnsignedByte(remaining.get(0)) < 0x81) {
					length = Helper.getUnsignedByte(remaining.get(0));
					remaining.subList(0, 1).clear();
				} else if (Helper.getUnsignedByte(remaining.get(0)) == 0x81) {
					if (remaining.size() < 2) {
						log.warn("Can't parse TLV container");
						return "";
					}
					length = Helper.getUnsignedByte(remaining.get(1));
					remaining.subList(0, 2).clear();
				} else if (Helper.getUnsignedByte(remaining.get(0)) == 0x82) {
					if (remaining.size() < 3) {
						log.warn("Can't parse TLV container");
						return "";
					}
					length = ((Helper.getUnsignedByte(remaining.get(1)) * 256) + Helper.getUnsignedByte(remaining.get(2)));
					remaining.subList(0, 3).clear();
				} else {
					length = 0;
				}
				if (length > remaining.size()) {
					log.warn("Can't parse TLV container");
					return "";
				}
				byte[] temp = new byte[length];
				for (int c = 0; c < length; c++) {
					temp[c] = remaining.get(c);
				}

				// Only a primitive tag's value is removed; a constructed tag keeps its content to
				// be parsed as the next tags.
				if (!isList)
					remaining.subList(0, length).clear();

				if (wantedTag.TAG == tag) {
					return Helper.byteArrayToHex(temp);
				}
			} while (isList);
		}
		return "";
	}

	/**
	 * With the no-wait setting every delay becomes 200 ms rather than zero. An interrupted sleep
	 * is only logged.
	 */
	private void terminalCompute(long delay) {
		if (terminalComputeNoWaitTime) {
			delay = 200;
		}
		try {
			Thread.sleep(delay);
		} catch (Exception ex) {
			log.error(ex.getMessage());
		}
	}

}
