/*
 * Drives ZVTClient against ZVTClientSimulator over 127.0.0.1. One TerminalServer serves the whole
 * class and each test gets a fresh client. The tests treat simulator state as lasting from one
 * test to the next: the last receipt, the batch totals, the logon currency and a card's bonus
 * points. So tests that depend on it first log on, close the batch, read a baseline, or restore
 * the currency in a finally block. Chosen amounts steer the simulator's answer, and a few tests
 * bypass the client by feeding raw hex to a standalone simulator through simulatorAnswer.
 */
package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.terminal.TerminalServer;

/**
 * The ZVT client's jobs against the library's terminal simulator over 127.0.0.1.
 */
public class ZVTClientTest {
    /**
     * Started once for all tests, on port 0 so that the system picks a free port, which is read
     * back with getPort.
     */
    private static TerminalServer terminal;
    private ZVTClient client;

    @BeforeClass
    public static void startTerminal() throws Exception {
        // A new ZVTClientSimulator is made by the constructor reference to serve each connection.
        terminal = new TerminalServer("ZVT terminal", 0, ZVTClientSimulator::new);
    }

    @AfterClass
    public static void stopTerminal() {
        terminal.close();
    }

    @Before
    public void newClient() {
        client = new ZVTClient("127.0.0.1", terminal.getPort(), 2000, 10000);
    }

    @Test
    public void logonWithCurrencyRegistersAndLogoffEnds() throws Exception {
        // A numeric currency code is accepted: 978 comes back as 0978 in the response, while the
        // client reports EUR.
        Response logon = client.logon("978");
        assertTrue(logon.isOk());
        assertEquals(TransactionType.OPEN_COMMUNICATION, logon.getTransactionType());
        assertEquals("0978", logon.getCurrency());
        assertEquals("EUR", client.getCurrency());
        assertEquals("00312345", logon.getTerminal());

        Response logoff = client.logoff();
        assertTrue(logoff.isOk());
        assertEquals(TransactionType.CLOSE_COMMUNICATION, logoff.getTransactionType());
    }

    @Test
    public void logonAndLogoffFailWhenTheTerminalIsGone() throws Exception {
        ZVTClient used;
        int port;
        // Closing this server at the end of the block happens only after a status call has shown
        // that the client reached it.
        try (TerminalServer gone = new TerminalServer("ZVT terminal", 0, ZVTClientSimulator::new)) {
            port = gone.getPort();
            used = new ZVTClient("127.0.0.1", port, 2000, 10000);
            assertTrue(used.status().isOk());
        }
        // Once the server has gone, neither a fresh client nor the one that had connected can log
        // on or off, and the failed logon still reports its transaction type.
        assertFalse(new ZVTClient("127.0.0.1", port, 2000, 10000).logon("EUR").isOk());
        Response logon = used.logon();
        assertFalse(logon.isOk());
        assertEquals(TransactionType.OPEN_COMMUNICATION, logon.getTransactionType());
        assertFalse(used.logoff().isOk());
    }

    @Test
    public void logonWithUnsupportedCurrencyIsRefusedWithoutTerminal() {
        // An unknown currency makes logon return null instead of a response.
        assertNull(client.logon("XYZ"));
    }

    @Test
    public void statusReportsTheTerminalSoftware() throws Exception {
        ZVTResponse status = client.status();
        assertTrue(status.isOk());
        assertEquals(TransactionType.STATUS, status.getTransactionType());
        assertFalse(status.getSWVersion().isEmpty());
    }

    @Test
    public void diagnosisPrintsAnAdministrativeReceipt() throws Exception {
        ZVTResponse diagnosis = client.diagnosis();
        assertTrue(diagnosis.isOk());
        assertTrue(diagnosis.getAdministrativeReceipt().contains("Diagnosis"));
    }

    @Test
    public void purchaseIsApprovedWithCardAndReceipts() throws Exception {
        Response r = client.purchase(12.5);
        assertTrue(r.isOk());
        assertEquals("00", r.getResponseCode());
        assertEquals(TransactionType.PURCHASE, r.getTransactionType());
        assertEquals(12.5, r.getAmount(), 0.001);
        assertFalse(r.getPAN().isEmpty());
        assertFalse(r.getReceiptNo().isEmpty());
        // Receipts print the currency code and the amount with two decimals.
        assertTrue(r.getCustomerReceipt().contains("EUR: 12.50"));
        assertTrue(r.getMerchantReceipt().contains("EUR: 12.50"));
    }

    @Test
    public void repeatReceiptRepeatsTheLastTransaction() throws Exception {
        Response purchase = client.purchase(3.2);
        // Repeats the receipt just printed: same receipt number and amount, but marked Copy, which
        // the original lacks.
        ZVTResponse copy = client.repeatReceipt();
        assertEquals(TransactionType.RECEIPT_COPY, copy.getTransactionType());
        assertEquals(purchase.getReceiptNo(), copy.getReceiptNo());
        assertTrue(copy.getCustomerReceipt().contains("EUR: 3.20"));
        assertFalse(purchase.getCustomerReceipt().contains("Copy"));
        assertTrue(copy.getCustomerReceipt(), copy.getCustomerReceipt().contains("Copy"));
    }

    @Test
    public void receiptsPrintTheCurrencyOfTheLogon() throws Exception {
        try {
            assertTrue(client.logon("CHF").isOk());
            Response r = client.purchase(12.5);
            assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("CHF: 12.50"));
        } finally {
            // Restores EUR even when an assertion fails, because other tests expect EUR on their
            // receipts.
            client.logon("EUR");
        }
    }

    @Test
    public void purchaseWithReferenceCarriesItToTheTerminal() throws Exception {
        Response r = client.purchase(4.0, "INV-42");
        assertTrue(r.isOk());
        assertEquals("INV-42", r.getReference());
        assertTrue(r.getMerchantReceipt().contains("INV-42"));
    }

    @Test
    public void purchaseWithTipChargesAmountPlusTip() throws Exception {
        Response r = client.purchase(10.0, 1.5);
        assertTrue(r.isOk());
        assertEquals(TransactionType.PURCHASE_WITH_TIP, r.getTransactionType());
        // The charged amount includes the tip: 10.0 + 1.5 = 11.5.
        assertEquals(11.5, r.getAmount(), 0.001);
    }

    @Test
    public void purchaseWithCashbackChargesAmountPlusCashback() throws Exception {
        // A BigDecimal second argument selects cashback, whereas the double overload above selects
        // a tip, and 20 + 5 = 25 is charged.
        ZVTResponse r = client.purchase(20.0, new BigDecimal("5.00"));
        assertTrue(r.isOk());
        assertEquals(TransactionType.PURCHASE_WITH_CASHBACK, r.getTransactionType());
        assertEquals(25.0, r.getAmount(), 0.001);
        assertEquals(5.0, r.getCashbackAmount(), 0.001);
    }

    @Test
    public void purchaseWithAgeCheckReturnsTheTerminalsAgeResult() throws Exception {
        // Age-check overloads take AgeTags or a plain int age; with these amounts the simulator
        // answers reached for 26.2 and not reached for 26.1.
        ZVTResponse reached = client.purchase(26.2, AgeTags.EIGHTEEN);
        assertTrue(reached.isOk());
        assertEquals(TransactionType.PURCHASE_WITH_AGE_CHECK, reached.getTransactionType());
        assertEquals(AgeVerificationAnswer.MIN_AGE_REACHED, reached.getAgeResponse());

        ZVTResponse notReached = client.purchase(26.1, 9);
        // A not-reached age answer makes the whole response not OK.
        assertFalse(notReached.isOk());
        assertEquals(AgeVerificationAnswer.MIN_AGE_NOT_REACHED, notReached.getAgeResponse());
    }

    @Test
    public void amountBetweenTheAgeCheckAmountsIsAnOrdinaryPurchase() throws Exception {
        // 26.25 lies between the two age-check amounts above and goes through as a plain purchase.
        Response r = client.purchase(26.25);
        assertTrue(r.isOk());
        assertEquals(26.25, r.getAmount(), 0.001);
    }

    @Test
    public void motoIsBookedAsPurchase() throws Exception {
        Response r = client.moto(15.0);
        assertTrue(r.isOk());
        assertEquals(15.0, r.getAmount(), 0.001);
    }

    @Test
    public void refundIsApproved() throws Exception {
        Response r = client.refund(7.5);
        assertTrue(r.isOk());
        assertEquals(TransactionType.REFUND, r.getTransactionType());
        assertEquals(7.5, r.getAmount(), 0.001);
    }

    @Test
    public void cancelReversesTheLastReceiptOnly() throws Exception {
        Response earlier = client.purchase(2.0);
        Response last = client.purchase(5.0);
        // Only the most recent receipt may be cancelled: the earlier one is refused with B5, and
        // the last can still be cancelled afterwards.
        Response refused = client.cancel(2.0, earlier.getReceiptNo());
        assertFalse(refused.isOk());
        assertEquals("B5", refused.getResponseCode());

        Response cancel = client.cancel(5.0, last.getReceiptNo());
        assertTrue(cancel.isOk());
        assertEquals(TransactionType.CANCEL, cancel.getTransactionType());
    }

    @Test
    public void preauthThenCaptureBooksTheCapturedAmountAndPreauthCancelReleases() throws Exception {
        client.logon();
        Response preauth = client.preauth(50.0);
        assertTrue(preauth.isOk());
        // The capture refers to the preauth by its transaction id and books 30 of the 50 reserved.
        Response capture = client.capture(30.0, preauth.getTransactionId());
        assertTrue(capture.isOk());
        assertEquals(TransactionType.CAPTURE, capture.getTransactionType());
        assertEquals(30.0, capture.getAmount(), 0.001);

        Response second = client.preauth(40.0);
        // Capturing 45 against a 40 preauth is declined, and that preauth can still be cancelled.
        assertFalse(client.capture(45.0, second.getTransactionId()).isOk());
        Response cancel = client.preauthCancel(40.0, second.getTransactionId());
        assertTrue(cancel.isOk());
        assertEquals(TransactionType.PREAUTH_CANCEL, cancel.getTransactionType());
    }

    /** The simulator's answer (hex) to a request, its acknowledgements given. */
    private static String simulatorAnswer(String request) {
        // The request is followed by eight acknowledgements so that each read for one finds it,
        // and whatever the simulator writes is collected and returned as hex.
        ZVTClientSimulator simulator = new ZVTClientSimulator();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        simulator.setInputStream(new ByteArrayInputStream(Helper.hexStringToByteArray(request + "800000".repeat(8))));
        simulator.setOutputStream(out);
        simulator.processInput();
        return Helper.byteArrayToHex(out.toByteArray());
    }

    @Test
    public void captureWithoutAmountIsDeclinedAndKeepsThePreauth() throws Exception {
        client.logon();
        Response preauth = client.preauth(50.0);
        String trace = preauth.getTransactionId();
        // A TLV holding only the preauth's trace; its length byte is half the hex length, so a
        // six-character trace gives 03.
        String tlv = "1F2B" + String.format("%02X", trace.length() / 2) + trace;
        // The request carries no amount, and the helpers derive the TLV and APDU length bytes from
        // the hex strings.
        String data = "870000" + "0B000000" + "06" + Helper.calcTLVLength(tlv) + tlv;
        String answer = simulatorAnswer("0624" + Helper.calcAPDULength(data) + data);
        // The answer must be an acknowledgement and then this closing frame, and cancelling the
        // preauth afterwards shows the decline left it in place.
        assertTrue(answer, answer.startsWith("800000") && answer.endsWith("061E0105"));
        assertTrue(client.preauthCancel(50.0, trace).isOk());
    }

    @Test
    public void purchaseRefusedForItsCurrencyBooksNothing() throws Exception {
        client.logon();
        // Closing the batch first zeroes the totals, so the 10.0 purchase alone sets them.
        client.closeBatch();
        client.purchase(10.0);
        // A raw purchase in a currency the simulator refuses is answered with 846F00 and must
        // leave the totals at 10.0.
        assertEquals("846F00", simulatorAnswer("06010A" + "04000000001000" + "490840"));
        assertEquals(10.0, client.batchTotals().getAmount(), 0.001);
    }

    @Test
    public void registrationInAnUnknownCurrencyIsRefusedWith6F() {
        // A registration naming an unknown currency must be acknowledged and then refused with 6F.
        String answer = simulatorAnswer("060006" + "123456" + "BE" + "0840");
        assertTrue(answer, answer.startsWith("800000" + "841E036F"));
    }

    @Test
    public void simulatorCurrencyGivenInLowerCaseIsAnsweredByItsCode() throws Exception {
        try {
            // The currency set on a separate simulator instance is expected to reach the one
            // serving the client, and lowercase chf is answered as 0756. The finally block puts
            // EUR back for the other tests.
            new ZVTClientSimulator().setCurrency("chf");
            assertEquals("0756", client.purchase(4.0).getCurrency());
        } finally {
            new ZVTClientSimulator().setCurrency("EUR");
        }
    }

    @Test
    public void abortedOrFailedPaymentComesBackNotOkWithItsCode() throws Exception {
        // The amount picks the outcome: 99.0 is aborted with 6C and 9.1 fails with FF.
        Response aborted = client.purchase(99.0);
        assertFalse(aborted.isOk());
        assertEquals("6C", aborted.getResponseCode());
        Response failed = client.purchase(9.1);
        assertFalse(failed.isOk());
        assertEquals("FF", failed.getResponseCode());
    }

    @Test
    public void loyaltyKeepsTheCardsPointsAndMovesNoMoney() throws Exception {
        client.logon();
        double turnover = client.batchTotals().getAmount();
        // Points are compared against this baseline because the card keeps them between tests.
        int points = client.voucherBalance().getRemainingBonusPoints();
        Response collect = client.pointsCollect(10.0);
        assertTrue(collect.isOk());
        assertEquals(10.0, collect.getAmount(), 0.001);
        // Collecting on 10.0 adds 1000 points (100 per unit), and loading 20.0 adds 2000 more, for
        // 3000 in all.
        assertEquals(points + 1000, collect.getRemainingBonusPoints());
        assertEquals(points + 3000, client.voucherLoad(20.0).getRemainingBonusPoints());
        Response pay = client.voucherPay(5.0);
        assertTrue(pay.isOk());
        assertEquals(5.0, pay.getAmount(), 0.001);
        Response balance = client.voucherBalance();
        assertTrue(balance.isOk());
        // Paying 5.0 removes 500 points, leaving baseline + 2500, which is worth (points + 2500) /
        // 100.
        assertEquals(points + 2500, balance.getRemainingBonusPoints());
        assertEquals((points + 2500) / 100.0, balance.getBonusPointsEquivalentAmount(), 0.001);
        // more than the card holds is declined
        assertFalse(client.voucherPay(points / 100.0 + 26).isOk());
        // The declined payment of points/100 + 26 exceeds the balance of points/100 + 25 by one
        // unit, and none of these operations may change the batch turnover.
        assertEquals(turnover, client.batchTotals().getAmount(), 0.001);
    }

    @Test
    public void abortEndsTheRunningPaymentWithTheAbortAnswer() throws Exception {
        // With no payment running, abort is not OK.
        assertFalse(client.abort().isOk());
        List<Response> aborts = new ArrayList<>();
        // The listener runs while purchase is still waiting on the terminal, so the abort goes out
        // mid-payment; the isEmpty check sends it only on the first status message.
        client.addListener((IntermediateStatusInformationListener) info -> {
            if (aborts.isEmpty())
                aborts.add(client.abort());
        });
        Response r = client.purchase(12.0);
        assertTrue(aborts.get(0).isOk());
        // The purchase then ends with the abort code 6C, while the abort call itself is OK.
        assertFalse(r.isOk());
        assertEquals("6C", r.getResponseCode());
    }

    @Test
    public void batchTotalsReportTheTurnoverAndCloseBatchResetsIt() throws Exception {
        client.logon();
        client.closeBatch();
        client.purchase(10.0);
        client.refund(4.0);
        ZVTResponse totals = (ZVTResponse) client.batchTotals();
        assertTrue(totals.isOk());
        // Purchase 10 minus refund 4 gives turnover 6, and the receipt lists a count such as 1x.
        assertEquals(6.0, totals.getAmount(), 0.001);
        assertTrue(totals.getAdministrativeReceipt(), totals.getAdministrativeReceipt().contains("1x "));
        // Reading the totals again leaves them unchanged, so only closeBatch clears them.
        ZVTResponse again = (ZVTResponse) client.batchTotals();
        assertEquals(6.0, again.getAmount(), 0.001);
        assertTrue(again.getAdministrativeReceipt().contains("1x "));

        assertTrue(client.closeBatch().isOk());
        assertEquals(0.0, client.batchTotals().getAmount(), 0.001);
    }

    @Test
    public void intermediateStatusReachesTheListener() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        client.addListener((IntermediateStatusInformationListener) info -> statuses.add(info.getStatus()));
        client.purchase(1.0);
        // Both status values must reach the listener during a single purchase.
        assertTrue(statuses.contains(0x0A));
        assertTrue(statuses.contains(0x5C));
    }

    @Test
    public void getZVTClientUsesTheShippedSettings() throws Exception {
        // The server listens on the port that com.port names in evronix.properties, so the client
        // that ECRBase builds from those settings reaches it.
        try (TerminalServer shipped = new TerminalServer("ZVT terminal", 
                TerminalServer.portSetting("evronix.properties", "com.port"), ZVTClientSimulator::new)) {
            ECRBase ecr = ECRBase.getZVTClient();
            assertEquals("EUR", ecr.getCurrency());
            assertTrue(ecr.status().isOk());
        }
    }

    @Test
    public void simulatorAnswersARequestWrittenToItsInputStream() {
        ZVTClientSimulator simulator = new ZVTClientSimulator();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The request is followed by one acknowledgement, and the answer must start with an
        // acknowledgement and then a frame beginning 060F.
        simulator.setInputStream(new ByteArrayInputStream(Helper.hexStringToByteArray("050100" + "800000")));
        simulator.setOutputStream(out);
        simulator.processInput();
        String answer = Helper.byteArrayToHex(out.toByteArray());
        assertTrue(answer, answer.startsWith("800000" + "060F"));
    }
}
