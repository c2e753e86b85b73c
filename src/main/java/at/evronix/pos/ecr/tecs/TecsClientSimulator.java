/*
 * Simulates a payment terminal for a point-of-sale client. processInput parses one request into a
 * TecsSimulatorTransaction, checks its terminal id and password against values read from a
 * properties file, acts on its message type and returns one fixed-width response built by
 * generateResponse. Purchases and credit notes may first push interim status messages through
 * send, which needs setOutputStream to have been called. All state is static and shared by every
 * instance: the configuration, the log of handled requests, the open batch's turnover lists read
 * by the end-of-day report, and the running transaction that an abort can take away.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.CardTechnology;
import at.evronix.helper.I18n;
import at.evronix.helper.StringHelper;
import at.evronix.helper.TestCards;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.gateway.ProtocolType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class TecsClientSimulator extends GatewayProtocolBase {
    private static boolean partialCancelAllowed;
    /**
     * A property missing from the config file parses to false, so this true default lasts only
     * until a config file has been read.
     */
    private static boolean terminalComputeNoWaitTime = true;
    private static String terminalLanguage;
    /**
     * The TID also marks whether the config is loaded: while it is empty the constructor reads the
     * file again, and resetConfig empties it to force a reload.
     */
    private static String tid = "";
    private static boolean unattendedMode;
    private static boolean useCardToken;
    private static ILogger log;
    /**
     * These lists hold the open batch's turnover. The credit list holds approved purchases
     * (pre-authorisations excluded) and captures. The debit list holds approved credit notes. A
     * cancellation removes its original from them, and a batch close replaces both with empty
     * lists.
     */
    private static List<TecsSimulatorTransaction> turnOverCredit;
    private static List<TecsSimulatorTransaction> turnOverDebit;
    /**
     * Holds every request that parsed, with its final response code, in arrival order.
     * Cancellations, captures and detail queries search it, and nothing in this class removes
     * entries.
     */
    private static List<TecsSimulatorTransaction> transactions;
    /** The purchase, credit note or pre-authorisation the terminal works on; an abort takes it away. */
    private static volatile TecsSimulatorTransaction running;
    /**
     * Loaded padded to 8 with spaces and compared as a whole with the password in each request.
     */
    private static String password;
    private InputStream in;
    private OutputStream out;

    /**
     * These fixed values are written into every approved purchase, cancellation or capture
     * response.
     */
    private static final String OPERATOR_ID = "00000542980 ";
    private static final String SERIAL_NO = "00 012 80";
    private static final String VU = "3510000001";

    static {
        turnOverCredit = new LinkedList<>();
        turnOverDebit = new LinkedList<>();
        transactions = new ArrayList<>();
    }

    public TecsClientSimulator() {
        // Each new instance replaces the shared logger, which loadConfig writes to, so it is set
        // before the config is read.
        log = LogManager.getLogger();
        // Only the first instance, or the first after resetConfig, reads the file. A failed read
        // leaves the TID empty, so the next constructor tries again.
        if (tid.isEmpty())
            loadConfig();
    }

    private static void loadConfig() {
        // The relative name is resolved against the process's working directory.
        try (FileInputStream configStream = new FileInputStream(new File("evronix.gateway.properties"))) {
            Properties configFile = new Properties();
            configFile.load(configStream);
            // The TID (evronix.tecs.tid, else evronix.tid) is left-padded to 8 and blanks become
            // zeros, so "1234" becomes "00001234".
            // The password is padded with spaces, not zeros.
            tid = StringHelper.padLeft(configFile.getProperty("evronix.tecs.tid", configFile.getProperty("evronix.tid", "00000000")), 8).replace(' ', '0');
            // With no password configured this is eight spaces.
            password = StringHelper.padLeft(configFile.getProperty("evronix.tecs.password", "        "), 8);
            terminalLanguage = configFile.getProperty("evronix.terminalLanguage").toUpperCase();
            // Parsing a missing property gives false, which turns the shortened delays off.
            terminalComputeNoWaitTime = Boolean.parseBoolean(configFile.getProperty("evronix.terminalComputeNoWaitTime"));
            partialCancelAllowed = Boolean.parseBoolean(configFile.getProperty("evronix.tecs.partialCancelAllowed"));
            unattendedMode = Boolean.parseBoolean(configFile.getProperty("evronix.tecs.unattendedMode"));
            useCardToken = Boolean.parseBoolean(configFile.getProperty("evronix.tecs.useCardToken"));
            // Sets the language for translated texts to the configured terminal language,
            // upper-cased.
            I18n.setLanguage(terminalLanguage);
        } catch (IOException e) {
            // On failure the fields keep their earlier or default values, and only a warning is
            // logged.
            log.warn("Can't load zvt config params! " + e.getMessage());
        }
        log.debug("TECS Client Config");
        log.debug("-----------------");
        log.debug("Terminal ID (TID): " + tid);
        // The password itself is never logged.
        log.debug("Terminal Password: ********");
        log.debug("Terminal Language: " + terminalLanguage);
        log.debug("Unattended Mode: " + unattendedMode);
        log.debug("Partial Cancel allowed: " + partialCancelAllowed);
        log.debug("Use Card Token: " + useCardToken);
        log.debug("No wait time while terminal compute: " + terminalComputeNoWaitTime);
    }

    protected static String getTid() {
        return tid;
    }

    protected static String getPassword() {
        return password;
    }

    protected static String getTerminalLanguage() {
        return terminalLanguage;
    }

    /**
     * Emptying the TID makes the next constructed instance read the config file again.
     */
    public static void resetConfig() {
        tid = "";
    }

    /**
     * Converts a currency amount into whole cents as a digit string, without separators. For
     * example, 12.5 gives 1250.0 and prints "1250". The rounding of the "#" pattern absorbs double
     * error, so 0.29 times 100, which is 28.999999999999996, prints "29".
     */
    private static String getBCDAmount(double price) {
        BigDecimal b = BigDecimal.valueOf(price * 100);
        DecimalFormat df = new DecimalFormat("#");
        df.setDecimalSeparatorAlwaysShown(false);
        return df.format(b);
    }

    @Override
    public String processInput(String request) {
        log.debug("TecsClientSimulator started...");
        log.debug("[REQ >>] " + request);
        log.debug("Evaluate request string for consistency...");

        TecsSimulatorTransaction transaction;
        try {
            // A malformed request throws IllegalArgumentException, and the early return below
            // means it is never recorded.
            transaction = new TecsSimulatorTransaction(request);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage());
            // An unparseable request has no usable id, so the error response carries an all-zero id.
            return generateResponse(new TecsSimulatorTransaction(String.format("%020d", 0), TecsMessageType.TRANSACTION_RESPONSE), ResponseCodes.INVALID_MESSAGE);
        }
        ResponseCodes responseCode = ResponseCodes.OK;

        // A mismatch only sticks for requests that never assign their own code afterwards. Status,
        // batch close and reconciliation, diagnosis and connection status, and kill requests
        // replace it. Purchases without a token, cancellations and captures keep it and skip their
        // processing.
        if (!transaction.getPassword().equals(password) || !transaction.getTid().equals(tid)) {
            responseCode = ResponseCodes.INVALID_TERMINAL;
            log.warn("Terminal ID (TID) or Password not match! Expected TID "
                    + tid + " got from request: " + transaction.getTid());
        }
        // The card type "N" stays for every result except an approved purchase, credit note or
        // pre-authorisation. Total is only used by the end-of-day report.
        String cardType = "N";
        double total = 0;

        switch (transaction.getMessageType()) {
            case TERMINAL_STATUS:
                // Waits half a second (200 ms in no-wait mode), then reports the pin pad as ready.
                terminalCompute(500);
                responseCode = ResponseCodes.PINPAD_READY;
                break;
            case PURCHASE:
            case PURCHASE_WITH_TIP:
            case CREDIT_NOTE:
                // Publishes this request so that an ABORT handled during the wait below can take
                // it away.
                running = transaction;
                // A random test card is used unless the token or a trigger amount picks one. The
                // amount checks run in order and only the first match counts. 99 or 9.9 ends
                // cancelled, 99.1 or 9.1 gives a device error, 98.x or 8.x picks a credit card
                // family, and 97.x or 7.x picks a debit card family. The amounts are compared as
                // exact doubles.
                TestCards testcard = TestCards.getRandomTestCard();
                // With card tokens on and a card number sent, the token decides the card and the
                // trigger amounts are skipped. An unknown token gives INVALID_MESSAGE, and a known
                // one also clears an earlier terminal mismatch.
                if (useCardToken && !StringHelper.isNullOrEmpty(transaction.getCardNumber())) {
                    // Only the upper-cased part before the first underscore is looked up, so
                    // "abcd_1225" becomes "ABCD".
                    String token = transaction.getCardNumber().toUpperCase().split("_")[0];
                    if (TestCards.checkCardReference(token)) {
                        responseCode = ResponseCodes.OK;
                        testcard = TestCards.getTestCardByCardReference(token);
                    } else responseCode = ResponseCodes.INVALID_MESSAGE;
                } else if (transaction.getAmount() == 99 || transaction.getAmount() == 9.9)
                    responseCode = ResponseCodes.TRANSACTION_CANCELLED;
                else if (transaction.getAmount() == 99.1 || transaction.getAmount() == 9.1)
                    responseCode = ResponseCodes.PINPAD_DEVICE_ERROR;
                else if (transaction.getAmount() == 98 || transaction.getAmount() == 8)
                    testcard = TestCards.getCreditCard();
                else if (transaction.getAmount() == 98.1 || transaction.getAmount() == 8.1)
                    testcard = TestCards.getMasterCard();
                else if (transaction.getAmount() == 98.2 || transaction.getAmount() == 8.2)
                    testcard = TestCards.getVisa();
                else if (transaction.getAmount() == 98.3 || transaction.getAmount() == 8.3)
                    testcard = TestCards.getSignatureBasedCreditCard();

                else if (transaction.getAmount() == 97 || transaction.getAmount() == 7)
                    testcard = TestCards.getDebitCard();
                else if (transaction.getAmount() == 97.1 || transaction.getAmount() == 7.1)
                    testcard = TestCards.getMaestro();
                else if (transaction.getAmount() == 97.2 || transaction.getAmount() == 7.2)
                    testcard = TestCards.getMasterCardDebit();
                else if (transaction.getAmount() == 97.3 || transaction.getAmount() == 7.3)
                    testcard = TestCards.getMaestroCtlsNoCVM();
                else if (transaction.getAmount() == 97.4 || transaction.getAmount() == 7.4)
                    testcard = TestCards.getMaestroCtlsPin();
                else if (transaction.getAmount() == 97.5 || transaction.getAmount() == 7.5)
                    testcard = TestCards.getMaestroChipPin();
                else if (transaction.getAmount() == 9.8 || transaction.getAmount() == 7.6) {
                    // These amounts push an in-progress status message before the final answer and
                    // pay with the credit test card.
                    send(generateResponse(new TecsSimulatorTransaction(transaction.getTransactionId(),
                                    TecsMessageType.STATUS_MESSAGE),
                            ResponseCodes.TX_IN_PROGRESS));
                    testcard = TestCards.getCreditCard();
                    terminalCompute(500);
                } else if (transaction.getAmount() > 500) {
                    // Amounts over 500 get a random tip from 1.2 up to 2.2 added to the amount.
                    // For example, 600 becomes about 601.2 to 602.2, and the tip is kept
                    // separately for the ECR data and the report.
                    transaction.setTipAmount((new Random()).nextDouble() + 1.2);
                    transaction.setAmount(transaction.getAmount() + transaction.getTipAmount());
                }
                // In unattended mode credit notes are refused.
                if (unattendedMode && transaction.getMessageType().equals(TecsMessageType.CREDIT_NOTE))
                    responseCode = ResponseCodes.INVALID_MESSAGE_TYPE;
                if (responseCode == ResponseCodes.OK) {
                    if (unattendedMode) {
                        TecsSimulatorTransaction statusMessage = new TecsSimulatorTransaction(transaction.getTransactionId(),
                                TecsMessageType.STATUS_MESSAGE);
                        statusMessage.setAuthCode("000000000");
                        // The unattended flow streams five status messages with pauses that mimic
                        // card insertion and the host exchange. The attended flow only waits five
                        // seconds. Both waits give an ABORT time to arrive.
                        terminalCompute(3000);
                        log.info("Card inserted by customer");
                        send(generateResponse(statusMessage, ResponseCodes.TX_INITIALSE));
                        terminalCompute(500);
                        send(generateResponse(statusMessage, ResponseCodes.TX_IN_PROGRESS));
                        terminalCompute(500);
                        send(generateResponse(statusMessage, ResponseCodes.STATUS_MESSAGE_SALE));
                        terminalCompute(500);
                        send(generateResponse(statusMessage, ResponseCodes.DATA_EXCHANGE_START));
                        terminalCompute(1000);
                        send(generateResponse(statusMessage, ResponseCodes.DATA_EXCHANGE_END));
                    } else terminalCompute(5000);
                }
                // An abort that came meanwhile (ABORT) took the transaction away: it ends cancelled.
                if (running != transaction)
                    responseCode = ResponseCodes.TRANSACTION_CANCELLED;
                // Cleared in every case so that a later ABORT finds nothing running.
                running = null;
                // Card data and turnover are only filled for approved transactions; any other code
                // leaves them empty.
                if (responseCode == ResponseCodes.OK) {
                    // Face-to-face and pre-authorisation give card type "L" and MOTO gives "O".
                    // Any other origin keeps "N".
                    switch (transaction.getTransactionOriginIdentifier()) {
                        case FACE2FACE:
                        case PRE_AUTHORIZATION:
                            cardType = "L";
                            break;
                        case MOTO:
                            cardType = "O";
                            break;
                    }
                    // A pre-authorisation is not booked here; a later capture books the captured
                    // amount.
                    if (transaction.getMessageType() == TecsMessageType.PURCHASE ||
                            transaction.getMessageType() == TecsMessageType.PURCHASE_WITH_TIP) {
                        if (transaction.getTransactionOriginIdentifier() != TecsTxOriginIdentifier.PRE_AUTHORIZATION)
                            turnOverCredit.add(transaction);
                    } else if (transaction.getMessageType() == TecsMessageType.CREDIT_NOTE) {
                        turnOverDebit.add(transaction);
                    }
                    transaction.setTxType(cardType);

                    // The token mode returns the card reference; otherwise the PAN and expiry are
                    // joined by an underscore.
                    if (useCardToken)
                        transaction.setCardNumber(testcard.getCardReferenceLongFormat());
                    else transaction.setCardNumber(testcard.getPan() + "_" + testcard.getExp());
                    transaction.setCardIssuer("DEMO UPC;" + testcard.getBrand());
                    transaction.setCardBrand(testcard.getBrand());
                    // With a tip of 1.5 on a total of 601.5 this gives "TIP=150;TOTAL=60150;".
                    if (transaction.getTipAmount() > 0)
                        transaction.setEcrData("TIP=" + getBCDAmount(transaction.getTipAmount()) + ";" +
                                "TOTAL=" + getBCDAmount(transaction.getAmount()) + ";");
                    else transaction.setEcrData(";");
                    // MOTO has no cardholder verification and marks the receipt footer. Other
                    // origins take the verification text of the test card.
                    if (transaction.getTransactionOriginIdentifier() == TecsTxOriginIdentifier.MOTO) {
                        transaction.setCardHolderAuthentication("NO CVM");
                        transaction.setReceiptFooter("MOTO;");
                    } else
                        transaction.setCardHolderAuthentication(testcard.getZVTCardHolderAuthentication().getCardHolderAuthenticationText());

                    // The cryptogram, CVM, RRN, STAN and auth code are random strings of the
                    // lengths the generators set.
                    transaction.setAid(testcard.getAppID());
                    transaction.setAc(getCrypto());
                    transaction.setCvm(getCVM());

                    transaction.setRrn(getRRN());
                    transaction.setStan(getStan());
                    transaction.setAuthCode(getAuthCode());

                    transaction.setSerialNo(SERIAL_NO);
                    transaction.setOeratorId(OPERATOR_ID);
                    transaction.setVu(VU);
                    // Contactless is flagged when the test card's technology is NFC.
                    transaction.setCtls((testcard.getZVTCardTechnology() == CardTechnology.NFC));
                    transaction.setAuthCode(getAuthCode());
                }
                break;
            case CANCELLATION:
            case CAPTURE:
                // The purchase flags are set inside the search loop. After a break they describe
                // the original that was found.
                boolean isCancellation, isFace2FacePurchase = false;
                boolean isCapture;
                // A TID or password mismatch skips the search and answers with INVALID_TERMINAL.
                if (responseCode == ResponseCodes.OK) {
                    isCancellation = (transaction.getMessageType().equals(TecsMessageType.CANCELLATION) &&
                            transaction.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.FACE2FACE));

                    isCapture = (transaction.getMessageType().equals(TecsMessageType.CAPTURE) &&
                            transaction.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.CAPTURE));
                    TecsSimulatorTransaction transactionFound = null;
                    boolean isPreAuthorizationPurchased = false;

                    // Takes the first earlier face-to-face purchase, pre-authorisation or credit
                    // note whose id matches the request's original id and whose code was OK.
                    for (TecsSimulatorTransaction tx : transactions) {
                        isFace2FacePurchase = tx.getMessageType().equals(TecsMessageType.PURCHASE)
                                && tx.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.FACE2FACE);

                        isPreAuthorizationPurchased = tx.getMessageType().equals(TecsMessageType.PURCHASE)
                                && tx.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.PRE_AUTHORIZATION);
                        if (isFace2FacePurchase || isPreAuthorizationPurchased || tx.getMessageType().equals(TecsMessageType.CREDIT_NOTE))
                            if (tx.getTransactionId().equals(transaction.getOriginalTransactionId()) && tx.getRc().getRC().equals(ResponseCodes.OK.getRC())) {
                                transactionFound = tx;
                                break;
                            }
                    }
                    TecsSimulatorTransaction originalTx = transactionFound;

                    // Without such an original the request is refused, with a blank ECR data field
                    // and an all-zero auth code.
                    if (originalTx == null) {
                        responseCode = ResponseCodes.INVALID_TRANSACTION;
                        transaction.setEcrData(";");
                        transaction.setAuthCode("000000000");
                    } else if (originalTx.isProcessed() &&
                            (isFace2FacePurchase || originalTx.getMessageType().equals(TecsMessageType.CREDIT_NOTE)) && isCancellation) {
                        // A face-to-face purchase or credit note that is already processed cannot
                        // be cancelled twice. The answer carries the original STAN and RRN.
                        responseCode = ResponseCodes.TRANSACTION_ALREADY_CANCELLED;
                        transaction.setProcessed(true);
                        transaction.setOriginalStan(originalTx.getStan());
                        transaction.setRrn(originalTx.getRrn());
                    } else if ((originalTx.getTransactionSourceId().equals(transaction.getTransactionSourceId()) &&
                            (isFace2FacePurchase || isPreAuthorizationPurchased) && isCancellation &&
                            ((partialCancelAllowed && transaction.getAmount() <= originalTx.getAmount()) ||
                                    originalTx.getAmount().equals(transaction.getAmount()))) ||
                            (originalTx.getMessageType().equals(TecsMessageType.CREDIT_NOTE) &&
                                    originalTx.getAmount().equals(transaction.getAmount())) ||
                            (isPreAuthorizationPurchased && isCapture && transaction.getAmount() <= originalTx.getAmount())) {
                        // Three cases reach this point. First, a cancellation of a face-to-face
                        // purchase or pre-authorisation from the same source, with the same
                        // amount, or a lower one when partial cancel is allowed. Second, any
                        // request whose original is a credit note of the same amount. Third, a
                        // capture of a pre-authorisation up to its amount, so 80 on a
                        // pre-authorisation of 100 passes. The processed flag of a
                        // pre-authorisation is not checked, so it can be captured again.
                        originalTx.setProcessed(true);
                        if (isCancellation && isPreAuthorizationPurchased && originalTx.isProcessed())
                            log.error("Do not try to cancel a capture transaction! - Cancel the former preAuth!");
                        String tmp = transaction.getTransactionId();
                        Double amount = transaction.getAmount();
                        // The response is rebuilt from the original. It keeps the new request id and
                        // the requested amount (a capture books what it captures), links the
                        // original id and STAN, and gets a fresh STAN.
                        transaction = new TecsSimulatorTransaction(originalTx);
                        transaction.setTransactionId(tmp);
                        transaction.setAmount(amount);
                        transaction.setTxType("N");
                        transaction.setOriginalTransactionId(originalTx.getTransactionId());
                        transaction.setOriginalStan(originalTx.getStan());
                        transaction.setStan(getStan());

                        transaction.setSerialNo(SERIAL_NO);
                        transaction.setOeratorId(OPERATOR_ID);
                        transaction.setVu(VU);
                        // A cancellation takes the original out of both turnover lists, so the
                        // end-of-day report no longer counts it. A capture adds itself to the
                        // credit list with the captured amount.
                        if (isCancellation) {
                            TecsSimulatorTransaction copy = null;
                            for (TecsSimulatorTransaction tx : turnOverCredit)
                                if (tx.getTransactionId().equals(transaction.getOriginalTransactionId()))
                                    copy = tx;
                            // Removes the last matching entry. If there is none, removing null
                            // changes nothing.
                            turnOverCredit.remove(copy);

                            for (TecsSimulatorTransaction tx : turnOverDebit)
                                if (tx.getTransactionId().equals(transaction.getOriginalTransactionId()))
                                    copy = tx;
                            turnOverDebit.remove(copy);
                        } else turnOverCredit.add(transaction);
                    } else if (isPreAuthorizationPurchased && isCapture &&
                            transaction.getAmount() > originalTx.getAmount()) {
                        // For example, a capture of 120 on a pre-authorisation of 100 is refused,
                        // and the answer carries the original STAN and RRN.
                        responseCode = ResponseCodes.AMOUT_TO_HIGH;
                        transaction.setProcessed(true);
                        transaction.setEcrData(";");
                        transaction.setAuthCode("000000000");
                        transaction.setOriginalStan(originalTx.getStan());
                        transaction.setRrn(originalTx.getRrn());
                    } else {
                        // Covers the remaining mismatches, such as a wrong source or a wrong
                        // amount on a full cancellation.
                        responseCode = ResponseCodes.INVALID_TRANSACTION;
                        transaction.setEcrData(";");
                        transaction.setAuthCode("000000000");
                    }
                    // Only requests whose credentials matched wait here.
                    terminalCompute(1000);
                }
                break;
            case RECONCILIATION:
            case CLOSE_BATCH:
                // The batch totals are summed from the turnover lists and a per-brand report is
                // built, keyed by card brand.
                responseCode = ResponseCodes.TECS_EOD_OK;
                HashMap<String, TecsSimulatorDetailedEOD> reportMap = new HashMap<>();

                int crCount = 0, dbCount = 0;
                double crTotal = 0;

                // Each credit entry adds to the count, the grand total and its brand's count,
                // amount, tip and total.
                for (TecsSimulatorTransaction tx : turnOverCredit) {
                    crTotal += tx.getAmount();
                    crCount++;
                    if (reportMap.containsKey(tx.getCardBrand())) {
                        TecsSimulatorDetailedEOD entry = reportMap.get(tx.getCardBrand());
                        entry.setCardBrand(tx.getCardBrand());
                        entry.setCreditCount(entry.getCreditCount() + 1);
                        entry.setCreditAmount(entry.getCreditAmount() + tx.getAmount());
                        entry.setTipAmount(entry.getTipAmount() + tx.getTipAmount());
                        // The per-brand total is the amount, which already holds the tip.
                        entry.setCreditTotal(entry.getCreditTotal() + tx.getAmount());
                        reportMap.put(tx.getCardBrand(), entry);
                    } else {
                        TecsSimulatorDetailedEOD entry = new TecsSimulatorDetailedEOD();
                        entry.setCardBrand(tx.getCardBrand());
                        entry.setCreditCount(1);
                        entry.setCreditAmount(tx.getAmount());
                        entry.setTipAmount(tx.getTipAmount());
                        entry.setCreditTotal(tx.getAmount());
                        reportMap.put(tx.getCardBrand(), entry);
                    }
                }
                // Debit entries add to their own count and to the total variable, which holds the
                // debit sum from here on.
                for (TecsSimulatorTransaction tx : turnOverDebit) {
                    total += tx.getAmount();
                    dbCount++;
                    if (reportMap.containsKey(tx.getCardBrand())) {
                        TecsSimulatorDetailedEOD entry = reportMap.get(tx.getCardBrand());
                        entry.setCardBrand(tx.getCardBrand());
                        entry.setDebitCount(entry.getDebitCount() + 1);
                        entry.setDebitAmount(entry.getDebitAmount() + tx.getAmount());
                        reportMap.put(tx.getCardBrand(), entry);
                    } else {
                        TecsSimulatorDetailedEOD entry = new TecsSimulatorDetailedEOD();
                        entry.setCardBrand(tx.getCardBrand());
                        entry.setDebitCount(1);
                        entry.setDebitAmount(tx.getAmount());
                        entry.setTipAmount(tx.getTipAmount());
                        reportMap.put(tx.getCardBrand(), entry);
                    }
                }
                // With both lists empty the code becomes TECS_EOD_EMPTY, but the report is still
                // built.
                if (dbCount == 0 && crCount == 0)
                    responseCode = ResponseCodes.TECS_EOD_EMPTY;
                // Two purchases of 10 and 5.5 and one credit note of 3 give
                // "EOD=TOTAL:2:1550:1:300;".
                transaction.setEcrData("EOD=TOTAL:" + crCount + ":" + getBCDAmount(crTotal) + ":" +
                        dbCount + ":" + getBCDAmount(total) + ";");

                // The JSON is assembled by hand. The brand order follows the HashMap and is not
                // fixed.
                String jsonReport = "EOD_DATA={\"CBD\":[";

                for (Map.Entry<String, TecsSimulatorDetailedEOD> entry : reportMap.entrySet()) {
                    TecsSimulatorDetailedEOD eod = entry.getValue();
                    jsonReport += ("{\"CB\":\"" + eod.getCardBrand() + "\",");
                    jsonReport += ("\"DC\":" + eod.getCreditCount() + ",");
                    jsonReport += ("\"DA\":" + getBCDAmount(eod.getCreditAmount()) + ",");
                    jsonReport += ("\"TA\":" + getBCDAmount(eod.getTipAmount()) + ",");
                    jsonReport += ("\"DT\":" + getBCDAmount(eod.getCreditTotal()) + ",");
                    jsonReport += ("\"CC\":" + eod.getDebitCount() + ",");
                    jsonReport += ("\"CT\":" + getBCDAmount(eod.getDebitAmount()) + "},");
                }
                // Each brand object ends with a comma, so the last one is cut off. An empty map
                // gives EOD_DATA={"CBD":[]}.
                transaction.setExtras((reportMap.isEmpty() ? jsonReport : jsonReport.substring(0, jsonReport.length() - 1)) + "]}");
                // Fresh lists start the next batch once the report has been built. Totals (the
                // batchTotals request carries EOD=INFO; in its ECR data) and a reconciliation leave
                // the batch open.
                if (transaction.getMessageType() == TecsMessageType.CLOSE_BATCH && !request.contains("EOD=INFO;")) {
                    turnOverDebit = new LinkedList<>();
                    turnOverCredit = new LinkedList<>();
                }
                break;
            case GET_TRANSACTION_DETAILS:
                // The details of the transaction held under the id asked for (the last request with
                // it), with its tip and total; an unknown id is refused.
                TecsSimulatorTransaction held = null;
                // The last match wins, so a reused id returns the latest request stored under it.
                for (TecsSimulatorTransaction tx : transactions)
                    if (tx.getTransactionId().equals(transaction.getTransactionId())
                            && tx.getMessageType() != TecsMessageType.GET_TRANSACTION_DETAILS)
                        held = tx;
                if (held == null && responseCode == ResponseCodes.OK)
                    responseCode = ResponseCodes.INVALID_TRANSACTION;
                else if (responseCode == ResponseCodes.OK) {
                    transaction = new TecsSimulatorTransaction(held);
                    transaction.setMessageType(TecsMessageType.GET_TRANSACTION_DETAILS);
                    transaction.setEcrData("TIP=" + getBCDAmount(held.getTipAmount()) + ";TOTAL=" + getBCDAmount(held.getAmount()) + ";");
                    // The answer repeats the stored request's own outcome rather than OK.
                    responseCode = held.getRc();
                }
                break;
            case ABORT:
                // Ends the transaction that runs (it answers TRANSACTION CANCELLED); with none
                // running there is nothing to abort.
                if (running == null)
                    responseCode = ResponseCodes.INVALID_TRANSACTION;
                else if (responseCode == ResponseCodes.OK)
                    running = null;
                break;
            case SYSTEM_MENU:
                // Answers with the code from the credential check, OK or INVALID_TERMINAL.
                break;
            case CONNECTION_STATUS:
            case DIAGNOSIS:
                responseCode = ResponseCodes.KEEPALIVE_SUCCESSFULLY;
                // The connection data is a fixed canned set. The TID gets a leading zero, so eight
                // digits become nine.
                transaction.setEcrData("TID=0" + tid + ";HOST=terminal-gateway.example;PORT=23443;MEDIA=WIFI;NAT=1.30.0;APP=5.254.0;" +
                        "EMV=EMV Version 001;PKG=1.15.0;SWNAME=SUNMI_ANDROID_TC_AT_1111_1100T;");
                transaction.setReceiptHeader("IP=192.168.100.120;SM=255.255.255.0;GW=192.168.100.1;MAC=0C:25:76:4F:D3:C2;");
                transaction.setReceiptFooter("DNS1=192.168.100.1;DNS2=10.0.0.1;");
                transaction.setBonusPoints("SN=P211199V00034;HW=1.00;FW=1.5.3;BOOT=1.01;SDK=2.03;");
                break;
            case KILL_APPLICATION:
                responseCode = ResponseCodes.KILL_APP;
                break;
            default:
                // Any message type without its own case is refused.
                responseCode = ResponseCodes.INVALID_MESSAGE_TYPE;
                break;
        }
        // Every request that parsed, refused ones included, is recorded with its code, so later
        // cancellations and detail queries can find it.
        transaction.setRc(responseCode);
        transactions.add(transaction);

        TecsSimulatorTransaction temp = new TecsSimulatorTransaction(transaction.getTransactionId(), TecsMessageType.STATUS_MESSAGE);
        temp.setAuthCode("000000000");
        generateResponse(temp, ResponseCodes.DATA_EXCHANGE_END);
        // The final answer goes back as the return value, not through send.
        return generateResponse(transaction);
    }

    private String generateResponse(TecsSimulatorTransaction transaction) {
        return generateResponse(transaction, transaction.getRc());
    }

    private String generateResponse(TecsSimulatorTransaction transaction, ResponseCodes responseCode) {
        // Builds one fixed-width record. Each field is left-aligned and space-padded to its width
        // or cut to it, and the id fields and VU are zero-padded on the left. The record ends with
        // a length-prefixed extras block.
        String ret = "" + transaction.getTransactionId();
        switch (transaction.getMessageType()) {
            case TERMINAL_STATUS:
                ret += TecsMessageType.TERMINAL_STATUS.getCode();
                break;
            case STATUS_MESSAGE:
                ret += TecsMessageType.STATUS_MESSAGE.getCode();
                break;
            default:
                ret += TecsMessageType.TRANSACTION_RESPONSE.getCode();
                break;
        }
        ret += transaction.getFormattedTransactionDateTime();
        ret += String.format("%-9.9s", transaction.getAuthCode());
        ret += String.format("%-4.4s", responseCode.getRC());
        ret += String.format("%-80.80s", responseCode.getResponseText());
        ret += String.format("%-2.2s", transaction.getTxType());
        ret += String.format("%-40.40s", transaction.getCardNumber());
        ret += String.format("%-40.40s", transaction.getCardIssuer());
        // An empty VU becomes fifteen spaces instead of zeros.
        ret += transaction.getVu().isEmpty() ? String.format("%-15.15s", "") :
                StringHelper.padLeft(transaction.getVu(), 15).replace(' ', '0');
        ret += String.format("%-12.12s", transaction.getOperatorId());
        ret += String.format("%-9.9s", transaction.getSerialNo());
        // An empty original id becomes twenty zeros.
        ret += StringHelper.padLeft(transaction.getOriginalTransactionId(), 20).replace(' ', '0');
        ret += String.format("%-6.6s", transaction.getStan());
        ret += String.format("%-6.6s", transaction.getOriginalStan());
        ret += "000"; //Filler
        ret += String.format("%-250.250s", transaction.getEcrData());
        ret += String.format("%-20.20s", ""); //Filler
        ret += String.format("%-20.20s", ""); //Filler
        ret += String.format("%-20.20s", ""); //Filler
        ret += String.format("%-25.25s", ""); //Filler
        ret += String.format("%-50.50s", "");
        ret += String.format("%-100.100s", transaction.getReceiptHeader());
        ret += String.format("%-100.100s", transaction.getReceiptFooter());
        ret += String.format("%-100.100s", transaction.getBonusPoints());
        ret += "00000000000000000000"; //Filler
        // The extras length counts its own four digits, so empty extras give "0004".
        ret += String.format("%04d", transaction.getExtras().length() + 4);
        ret += transaction.getExtras();

        // The whole record gets a four-digit length prefix that includes the prefix itself. A
        // 996-character body gives "1000".
        return String.format("%04d", ret.length() + 4) + ret;
    }

    private void terminalCompute(long timeInMS) {
        // In no-wait mode every delay becomes 200 ms, whatever was asked, so 5000 also becomes
        // 200.
        if (terminalComputeNoWaitTime) timeInMS = 200;
        try {
            Thread.sleep(timeInMS);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    /**
     * The STAN, auth code and RRN are digits only. The CVM and cryptogram also use the letters A
     * to F.
     */
    private String getStan() {
        return getRandomAlphanumeric(6, true);
    }

    private String getAuthCode() {
        return getRandomAlphanumeric(6, true);
    }

    private String getCVM() {
        return getRandomAlphanumeric(6, false);
    }

    private String getCrypto() {
        return getRandomAlphanumeric(16, false);
    }

    private String getRRN() {
        return getRandomAlphanumeric(12, true);
    }

    private String getRandomAlphanumeric(int len, boolean numberOnly) {
        String characters = "0123456789";
        if (!numberOnly) {
            characters += "ABCDEF";
        }
        final StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(characters.charAt((int) (characters.length() * Math.random())));
        return sb.toString();
    }

    @Override
    public void setInputStream(InputStream is) {
        in = is;
    }

    @Override
    public void setOutputStream(OutputStream os) {
        out = os;
    }

    @Override
    public ProtocolType getProtocolType() {
        // Responses have fixed-width fields, as generateResponse lays them out.
        return ProtocolType.FIXED_LENGTH;
    }

    private void send(String output) {
        try {
            log.debug("[SEND >>] " + output);
            // The string is written in the platform's default charset and flushed at once, so each
            // interim status reaches the client before processing goes on. A write error is
            // printed and the request carries on.
            out.write(output.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLengthField() {
        return 508;
    }
}
