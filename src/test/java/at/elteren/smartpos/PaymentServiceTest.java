/*
 * Exercises PaymentService end to end against a local PaymentApp that is started once for the
 * class and shared by every test. Each test connects a fresh service over TCP, waits for the
 * connection, and registers a listener that turns every answer, read failure or disconnect into an
 * entry of one queue; next() and transaction() take entries from it in order. Answers must
 * therefore arrive in the order the tests expect, and a test fails by timeout when an expected
 * answer never comes.
 */
package at.elteren.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.exception.TransactionFieldException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.smartpos.PaymentApp;

/**
 * The PaymentService jobs against the payment app stand-in on 127.0.0.1; every answer reaches the
 * ResponseListener.
 */
public class PaymentServiceTest {
    /**
     * One date-time string for every request; the sale test checks that it comes back unchanged as
     * transactionDateTime.
     */
    private static final String NOW = "20261217083000";
    private static PaymentApp app;
    private PaymentService service;
    /**
     * Holds Responses and the marker strings "read failed" and "disconnected", hence Object;
     * next() rejects anything but a Response.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startApp() throws Exception {
        // The port the app listens on is read back with getPort when each service connects, not
        // fixed here.
        app = new PaymentApp(0);
    }

    @AfterClass
    public static void stopApp() {
        app.close();
    }

    @Before
    public void connect() throws Exception {
        connect(new TCP());
    }

    private void connect(iConnection connection) throws Exception {
        service = new PaymentService(connection);
        service.setHostname("127.0.0.1");
        service.setPort(app.getPort());
        CountDownLatch connected = new CountDownLatch(1);
        // The failure callbacks do nothing, so an unreachable host shows only as the latch timing
        // out after 5 seconds.
        service.connect(new ConnectionListener() {
            public void onConnected() {
                connected.countDown();
            }

            public void onUnknownHost(UnknownHostException e) {
            }

            public void onSocketFail(IOException e) {
            }
        });
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        service.listen(new ResponseListener() {
            public void onResponseReceived(Response response) {
                received.add(response);
            }

            public void onReadFailed() {
                received.add("read failed");
            }

            public void onDisconnected() {
                received.add("disconnected");
            }
        });
    }

    @After
    public void disconnect() throws Exception {
        service.disconnect();
    }

    private Response next() throws InterruptedException {
        // poll yields null on timeout, so the assertion message names null, a marker string, or
        // whatever came instead.
        Object o = received.poll(5, TimeUnit.SECONDS);
        assertTrue("a response, not " + o, o instanceof Response);
        return (Response) o;
    }

    /** The transaction response (0002), after the status message that carries the merchant receipt. */
    private Response transaction(String id) throws InterruptedException {
        Response status = next();
        assertEquals(Response.MessageType.STATUS_MESSAGE, status.msgType);
        assertTrue(status.getMerchantReceipt(), status.getMerchantReceipt().endsWith("MERCHANT COPY"));
        Response r = next();
        assertEquals(Response.MessageType.TRANSACTION_RESP, r.msgType);
        // The id is left-padded with zeros to 20 characters: "101" becomes "00000000000000000101".
        assertEquals(String.format("%20s", id).replace(' ', '0'), r.transID);
        assertEquals("0000", r.responseCode);
        return r;
    }

    @Test
    public void saleIsApprovedAndBothReceiptsReachTheListener() throws Exception {
        assertTrue(service.isConnected());
        service.sale(7, "101", NOW, 1250, "EUR");
        Response r = transaction("101");
        assertEquals(NOW, r.transactionDateTime);
        // Amounts are in minor units: 1250 appears as TOTAL=1250 in ecrData and as 12.50 on the
        // receipt.
        assertTrue(r.ecrData, r.ecrData.startsWith("TOTAL=1250;"));
        assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("TOTAL EUR 12.50"));
    }

    @Test
    public void answerIsReadWhenTheNetworkSplitsItsLengthPrefix() throws Exception {
        service.disconnect();
        // The disconnect can queue "disconnected", which would otherwise be taken as the next
        // answer.
        received.clear();
        connect(new TCP() {
            @Override
            public int read(byte[] buf) throws IOException {
                // at most 3 bytes a read, as segments split by the network arrive
                byte[] part = new byte[Math.min(buf.length, 3)];
                int n = super.read(part);
                // Copies only when n > 0, so end of stream (-1) and empty reads pass through
                // unchanged.
                if (n > 0) System.arraycopy(part, 0, buf, 0, n);
                return n;
            }
        });
        service.sale(7, "106", NOW, 1250, "EUR");
        // Passing shows the answer is assembled across reads of three bytes or fewer.
        assertEquals("APPROVED", transaction("106").responseText.trim());
    }

    @Test
    public void saleWithTipSendsTheTotalAndTheTip() throws Exception {
        service.sale(7, "102", NOW, 1000, 150, "EUR");
        Response r = transaction("102");
        // The tip is added to the amount: 1000 + 150 gives TOTAL=1150, printed as 11.50 beside TIP
        // 1.50.
        assertTrue(r.ecrData, r.ecrData.startsWith("TIP=150;TOTAL=1150;"));
        assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("TIP EUR 1.50\nTOTAL EUR 11.50"));
    }

    @Test
    public void cancellationReversesTheSaleOfItsTraceNumberOnce() throws Exception {
        service.sale(7, "103", NOW, 990, "EUR");
        String trace = transaction("103").stan;
        service.cancellation(7, "104", NOW, trace, 990, "EUR");
        Response r = transaction("104");
        // The cancellation's answer names the sale it reversed by its trace number and its padded
        // id.
        assertEquals(trace, r.origStan);
        assertEquals("00000000000000000103", r.origTXID);
        service.cancellation(7, "105", NOW, trace, 990, "EUR");
        // The first answer to the repeat must carry code 1004; transaction() is not used because
        // it expects a status message first.
        assertEquals("1004", next().responseCode);
    }

    @Test
    public void reconciliationTotalsSalesTipsAndRefundsByCard() throws Exception {
        service.requestReconciliation("110", NOW);
        // The first reconciliation's answer is discarded; the sums below count only the three
        // transactions after it, although other tests run sales on the same app.
        next();
        service.sale(7, "111", NOW, 1000, "EUR");
        transaction("111");
        service.sale(7, "112", NOW, 1000, 150, "EUR");
        transaction("112");
        service.refund(7, "113", NOW, 500, "EUR");
        transaction("113");
        service.requestReconciliation("114", NOW);
        Response r = next();
        assertEquals("0000", r.responseCode);
        JSONObject recon = new JSONObject(r.getReconciliationResponse());
        JSONObject visa = recon.getJSONArray("cardtypeData").getJSONObject(0);
        assertEquals("VISA", visa.getString("cardProviderName"));
        assertEquals("A0000000031010", visa.getString("cardAID"));
        assertEquals(2, recon.getInt("numberOfDebitSum"));
        assertEquals(20.0, recon.getDouble("debitAmountSum"), 0.001);
        assertEquals(1.5, recon.getDouble("tipSum"), 0.001);
        // debitSum is the two sales of 10.00 plus the 1.50 tip: 20.0 + 1.5 = 21.5; the refund of
        // 500 counts as one credit of 5.0.
        assertEquals(21.5, recon.getDouble("debitSum"), 0.001);
        assertEquals(1, recon.getInt("numberOfCreditSum"));
        assertEquals(5.0, recon.getDouble("creditAmountSum"), 0.001);
        // Three receipts in the period, so the last number is the first plus 2.
        assertEquals(recon.getInt("fromReceiptNumber") + 2, recon.getInt("toReceiptNumber"));
    }

    @Test
    public void scanAndCameraScanReadTheBarcodePresented() throws Exception {
        app.presentBarcode("9001234567890");
        service.scan(7, "120", NOW);
        assertEquals("9001234567890", next().getScanData());
        service.scanCamera(7, "121", NOW);
        // The camera scan is answered with code 1005 rather than the presented barcode.
        assertEquals("1005", next().responseCode);
    }

    @Test
    public void abortWithNothingInProgressAndConnectionStatusAreAnswered() throws Exception {
        service.abort("130", NOW);
        assertEquals("0702", next().responseCode);
        service.connectionStatus("131", NOW);
        Response r = next();
        assertEquals("0000", r.responseCode);
        assertEquals("00000000000000000131", r.transID);
    }

    @Test
    public void tooLongOrMissingFieldThrowsAndSendsNothing() throws Exception {
        try {
            // "EURO" is one character too long for the currency field, so the service throws
            // before sending.
            service.sale(7, "140", NOW, 100, "EURO");
            fail();
        } catch (TransactionFieldException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("currency"));
        }
        try {
            service.connectionStatus("", NOW);
            fail();
        } catch (TransactionFieldException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ID"));
        }
        // The next answer must be this refund's, which shows that the two rejected calls sent
        // nothing; a zero amount is answered with code 1002.
        service.refund(7, "141", NOW, 0, "EUR");
        Response r = next();
        assertEquals("00000000000000000141", r.transID);
        assertEquals("1002", r.responseCode);
    }
}
