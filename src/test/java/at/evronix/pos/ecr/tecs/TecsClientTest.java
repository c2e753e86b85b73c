/*
 * Drives TecsClient's jobs against a TerminalServer running TecsClientSimulator, created once with
 * port 0; clients connect to the port reported by getPort. Each test gets a new client with
 * terminal id 03123456 and password 12345678. The simulator keeps state between calls, such as
 * held transactions, cancellations and the open batch, so the tests that check batch totals call
 * closeBatch first. Follow-up jobs such as cancel, capture and details pass the transaction ID of
 * an earlier answer. Other tests use a second server that sends its answer in two parts, and a
 * client with the wrong password.
 */
package at.evronix.pos.ecr.tecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.evronix.helper.CardInsertedListener;
import at.evronix.helper.TecsEODHelper;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.terminal.TerminalServer;

/**
 * The TECS client's jobs against the library's TECS terminal simulator over 127.0.0.1.
 */
public class TecsClientTest {
    private static TerminalServer terminal;
    private TecsClient client;

    @BeforeClass
    public static void startTerminal() throws Exception {
        terminal = new TerminalServer("TECS terminal", 0, TecsClientSimulator::new);
    }

    @AfterClass
    public static void stopTerminal() {
        terminal.close();
    }

    @Before
    public void newClient() {
        client = client("03123456", "12345678");
    }

    private static TecsClient client(String tid, String password) {
        return new TecsClient(tid, password, "127.0.0.1", terminal.getPort(), 5000, false, "EN", "EUR");
    }

    @Test
    public void purchaseIsApprovedWithCardAndReceipt() throws Exception {
        // The transaction ID given by the caller comes back unchanged in the answer.
        Response r = client.purchase("00000000000000000101", 12.5);
        assertTrue(r.getResponseText(), r.isOk());
        assertEquals(TransactionType.PURCHASE, r.getTransactionType());
        assertEquals("00000000000000000101", r.getTransactionId());
        assertEquals(12.5, r.getAmount(), 0.001);
        // The card number comes back as a "REF" token, which purchaseWithCardToken later charges
        // again.
        assertTrue(r.getCardNumber().startsWith("REF"));
        assertFalse(r.getBrand().isEmpty());
        assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("AMOUNT EUR 12.50"));
    }

    @Test
    public void purchaseWithTipSendsTheTipAndReportsTheTotal() throws Exception {
        Response r = client.purchase(12.0, 1.5);
        assertTrue(r.isOk());
        assertEquals(TransactionType.PURCHASE_WITH_TIP, r.getTransactionType());
        assertEquals(1.5, r.getTipAmount(), 0.001);
        // The reported amount is the total, 12.0 + 1.5 = 13.5, while getTipAmount gives the tip
        // alone.
        assertEquals(13.5, r.getAmount(), 0.001);
        // the request keeps its amount: each message built again carries the same total
        assertEquals(client.getMessage(), client.getMessage());
        assertTrue(client.getMessage().contains("00000001350EUR"));
    }

    @Test
    public void contactlessPurchaseIsReportedContactless() throws Exception {
        Response r = client.purchase(8.2);
        assertTrue(r.getCVM(), r.isContactless());
    }

    @Test
    public void motoPurchaseNeedsNoCardholderVerification() throws Exception {
        Response r = client.moto(10.0);
        assertTrue(r.isOk());
        assertEquals(TransactionType.MOTO, r.getTransactionType());
        assertEquals("NO CVM", r.getCVM());
    }

    @Test
    public void purchaseWithCardTokenChargesTheTokensCard() throws Exception {
        String token = client.purchase(8.0).getCardNumber();
        // The last argument is the token from the previous purchase; the charge lands on that same
        // card, whose brand is VISA.
        Response r = client.purchase(client.newTransactionId(), "EUR", 3.0, 0, "", 1, false, token);
        assertTrue(r.isOk());
        assertEquals(token, r.getCardNumber());
        assertEquals("VISA", r.getBrand());

        // A token the simulator never issued is answered with INVALID_MESSAGE.
        Response unknown = client.purchase(client.newTransactionId(), "EUR", 3.0, 0, "", 1, false, "REF000000000000");
        assertFalse(unknown.isOk());
        assertEquals(ResponseCodes.INVALID_MESSAGE.getRC(), unknown.getResponseCode());
    }

    @Test
    public void cancelReversesAPurchaseOnce() throws Exception {
        Response purchase = client.purchase(4.5);
        Response cancel = client.cancel(4.5, purchase.getTransactionId());
        assertTrue(cancel.getResponseText(), cancel.isOk());
        assertEquals(TransactionType.CANCEL, cancel.getTransactionType());
        assertEquals(purchase.getTransactionId(), ((TecsResponse) cancel).getOriginalTransactionId());

        // A second cancel of the same transaction gives TRANSACTION_ALREADY_CANCELLED.
        Response again = client.cancel(4.5, purchase.getTransactionId());
        assertEquals(ResponseCodes.TRANSACTION_ALREADY_CANCELLED.getRC(), again.getResponseCode());
    }

    @Test
    public void preauthIsCapturedUpToItsAmountAndBookedAtTheCapturedAmount() throws Exception {
        // Empties the batch so that the end-of-day totals below count only this test's capture.
        client.closeBatch();
        Response preauth = client.preauth(20.0);
        assertTrue(preauth.isOk());
        assertEquals(TransactionType.PREAUTH, preauth.getTransactionType());

        // 25.0 is more than the 20.0 preauthorised and is refused; the 15.0 capture is accepted,
        // and closeBatch then books 15.0, not 20.0.
        Response tooHigh = client.capture(25.0, preauth.getTransactionId());
        assertEquals(ResponseCodes.AMOUT_TO_HIGH.getRC(), tooHigh.getResponseCode());

        Response capture = client.capture(15.0, preauth.getTransactionId());
        assertTrue(capture.isOk());
        assertEquals(TransactionType.CAPTURE, capture.getTransactionType());

        TecsResponse eod = (TecsResponse) client.closeBatch();
        assertEquals(15.0, eod.getEODCreditTotal(), 0.001);
        assertEquals(preauth.getBrand(), TecsEODHelper.parseDetailedTecsEODJson(eod.getEODData()).get(0).getCardBrand());
    }

    @Test
    public void preauthCancelReleasesThePreauth() throws Exception {
        Response preauth = client.preauth(30.0);
        Response cancel = client.preauthCancel(30.0, preauth.getTransactionId());
        assertTrue(cancel.getResponseText(), cancel.isOk());
        assertEquals(TransactionType.PREAUTH_CANCEL, cancel.getTransactionType());
    }

    @Test
    public void refundIsApproved() throws Exception {
        Response r = client.refund(5.0);
        assertTrue(r.isOk());
        assertEquals(TransactionType.REFUND, r.getTransactionType());
        assertEquals(5.0, r.getAmount(), 0.001);
    }

    @Test
    public void getTransactionDetailsAnswersTheHeldTransactionAndRefusesAnUnknownId() throws Exception {
        Response purchase = client.purchase(12.0, 1.5);
        // The held transaction comes back with total 13.5, tip 1.5, and the card number and auth
        // code of the original purchase.
        Response details = client.getTransactionDetails(purchase.getTransactionId());
        assertTrue(details.getResponseText(), details.isOk());
        assertEquals(purchase.getTransactionId(), details.getTransactionId());
        assertEquals(13.5, details.getAmount(), 0.001);
        assertEquals(1.5, details.getTipAmount(), 0.001);
        assertEquals(purchase.getCardNumber() + " " + purchase.getAuthCode(), details.getCardNumber() + " " + details.getAuthCode());

        // An unknown ID gives INVALID_TRANSACTION, and the answer still carries that ID.
        Response unknown = client.getTransactionDetails("00000000000000000777");
        assertEquals(ResponseCodes.INVALID_TRANSACTION.getRC(), unknown.getResponseCode());
        assertEquals("00000000000000000777", unknown.getTransactionId());
    }

    @Test
    public void systemMenuAndConnectionStatusAreAnswered() throws Exception {
        assertTrue(client.openSystemMenu().isOk());
        assertEquals(ResponseCodes.KEEPALIVE_SUCCESSFULLY.getRC(), client.connectionStatus().getResponseCode());
    }

    @Test
    public void abortCancelsTheRunningPurchase() throws Exception {
        // before any purchase of this client nothing is sent
        assertEquals("", client.abort("00000000000000000778").getResponseCode());
        List<Response> aborts = new ArrayList<>();
        // The abort is sent from inside the card-inserted callback while the purchase is still
        // waiting; the checked exception is wrapped because the callback cannot throw it.
        client.addListener((CardInsertedListener) event -> {
            try {
                aborts.add(client.abort("00000000000000000778"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Response purchase = client.purchase(9.8);
        // The running purchase ends as TRANSACTION_CANCELLED, and the abort itself answers ok as
        // type ABORT.
        assertEquals(ResponseCodes.TRANSACTION_CANCELLED.getRC(), purchase.getResponseCode());
        assertTrue(aborts.get(0).isOk());
        assertEquals(TransactionType.ABORT, aborts.get(0).getTransactionType());
        // with no purchase running there is nothing to abort
        assertEquals(ResponseCodes.INVALID_TRANSACTION.getRC(), client.abort("00000000000000000779").getResponseCode());
    }

    @Test
    public void statusReportsThePinpadReady() throws Exception {
        Response r = client.status();
        assertTrue(r.isOk());
        assertEquals(ResponseCodes.PINPAD_READY.getRC(), r.getResponseCode());
        assertEquals(TransactionType.STATUS, r.getTransactionType());
    }

    @Test
    public void diagnosisReportsTheTerminalsTidAndFlagsAnotherOne() throws Exception {
        TecsResponse same = (TecsResponse) client.diagnosis();
        assertTrue(same.isOk());
        // The terminal reports the TID as nine digits, "003123456"; this matches the configured
        // 03123456, so the flag stays false, while a client with 03999999 gets it set.
        assertEquals("003123456", same.getHardwareTerminalID());
        assertFalse(same.isDiagnosisReturnsDifferentTID());

        TecsResponse other = (TecsResponse) client("03999999", "12345678").diagnosis();
        assertTrue(other.isDiagnosisReturnsDifferentTID());
    }

    @Test
    public void restartPaymentApplicationIsConfirmed() throws Exception {
        Response r = client.restartPaymentApplication();
        assertTrue(r.isOk());
        assertEquals(TransactionType.RESTART_APPLICATION, r.getTransactionType());
    }

    @Test
    public void totalsAndReconciliationLeaveTheBatchOpenAndCloseBatchReportsItPerBrandAndEmptiesIt() throws Exception {
        // Starting from an empty batch, the two purchases give 2 credits totalling 8.0 + (6.5 +
        // 1.5) = 16.0, and the refund gives one debit of 7.0.
        client.closeBatch();
        client.purchase(8.0);
        client.purchase(6.5, 1.5);
        client.refund(7.0);
        TecsResponse totals = (TecsResponse) client.batchTotals();
        TecsResponse reconciliation = (TecsResponse) client.reconciliation();
        TecsResponse eod = (TecsResponse) client.closeBatch();
        assertTrue(eod.isOk());
        assertEquals(TransactionType.CLOSE_BATCH, eod.getTransactionType());
        // batchTotals and reconciliation report the same data as the later closeBatch, which shows
        // they left the batch open.
        assertEquals(eod.getEcrData(), totals.getEcrData());
        assertEquals(eod.getEcrData(), reconciliation.getEcrData());
        assertEquals(2, eod.getEODCreditCount());
        assertEquals(16.0, eod.getEODCreditTotal(), 0.001);
        assertEquals(1, eod.getEODDebitCount());
        assertEquals(7.0, eod.getEODDebitTotal(), 0.001);
        List<String> brands = new ArrayList<>();
        TecsEODHelper.parseDetailedTecsEODJson(eod.getEODData()).forEach(d -> brands.add(d.getCardBrand()
                + ":" + d.getCreditCount() + ":" + d.getCreditTotal() + ":" + d.getDebitCount() + ":" + d.getDebitTotal()));
        // Sorting makes the comparison independent of the order of brands in the end-of-day data.
        brands.sort(null);
        // the tip is in the total once
        assertEquals("[V PAY:0:0.0:1:7.0, VISA:2:16.0:0:0.0]", brands.toString());
        // The raw end-of-day data uses the short key CB for the brand.
        assertTrue(eod.getEODData(), eod.getEODData().contains("{\"CB\":\"VISA\","));

        // After closeBatch the batch is empty: batchTotals answers TECS_EOD_EMPTY with an empty
        // CBD list.
        TecsResponse empty = (TecsResponse) client.batchTotals();
        assertEquals(ResponseCodes.TECS_EOD_EMPTY.getRC(), empty.getResponseCode());
        assertEquals(TransactionType.BATCH_TOTALS, empty.getTransactionType());
        assertEquals("{\"CBD\":[]}", empty.getEODData());
    }

    @Test
    public void cardInsertedListenerFiresOnTheInProgressMessage() throws Exception {
        List<Object> events = new ArrayList<>();
        client.addListener((CardInsertedListener) events::add);
        Response r = client.purchase(9.8);
        assertTrue(r.isOk());
        // The listener fires exactly once during the purchase.
        assertEquals(1, events.size());
    }

    @Test
    public void aReplyThatComesInTwoSegmentsIsReadWhole() throws Exception {
        // A second server whose simulator writes its own answer: the first 100 characters, a 300
        // ms pause, then the rest. It returns null instead of the answer, so the client must join
        // both parts to read the PINPAD_READY status.
        TerminalServer segments = new TerminalServer("TECS terminal in segments", 0, () -> new TecsClientSimulator() {
            private OutputStream out;

            @Override
            public void setOutputStream(OutputStream os) {
                super.setOutputStream(os);
                // Kept because processInput gets no stream of its own to write the parts to.
                out = os;
            }

            @Override
            public String processInput(String request) {
                String answer = super.processInput(request);
                try {
                    out.write(answer.substring(0, 100).getBytes());
                    out.flush();
                    Thread.sleep(300);
                    out.write(answer.substring(100).getBytes());
                    out.flush();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        });
        try {
            Response r = new TecsClient("03123456", "12345678", "127.0.0.1", segments.getPort(), 5000, false, "EN", "EUR").status();
            assertTrue(r.getResponseText(), r.isOk());
            assertEquals(ResponseCodes.PINPAD_READY.getRC(), r.getResponseCode());
        } finally {
            // Closed in finally so the extra server never outlives the test.
            segments.close();
        }
    }

    @Test
    public void wrongPasswordIsRefusedByTheTerminal() throws Exception {
        // The right TID with the wrong password is refused with INVALID_TERMINAL.
        Response r = client("03123456", "87654321").purchase(1.0);
        assertFalse(r.isOk());
        assertEquals(ResponseCodes.INVALID_TERMINAL.getRC(), r.getResponseCode());
    }
}
