/*
 * Runs a manual walk-through of PaymentService and SmartPOSController under Robolectric, with
 * Devices.setUp before and Devices.tearDown in a finally block. payments connects, registers a
 * listener that prints each Response and queues it, then sends a sale, a refund, a reversal and a
 * reconciliation under request IDs "1" to "4", waiting for each answer through answer. device
 * opens the reader and, in the detection callback, authenticates, writes, reads back and closes
 * the card. It then prints a line and shows the text the device recorded. Inputs come from system
 * properties with defaults.
 */
package at.elteren.smartpos;

import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.utils.Pair;

import com.pelnedor.mobilekassev2.Devices;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SmartPOS library's example, against the payment app and device service stand-ins (the shared
 * device set-up). PaymentService: a sale of -Damount with -Dtip (cents) in -Dcurrency, a refund of
 * -Drefund, the reversal of the sale by its trace number, reconciliation. SmartPOSController: the
 * card on the reader (-Dsmartposdevice.card=UID in hex), -Ddata written to block -Dblock and read
 * back, -Dprint printed. Prints each result as it comes. Not part of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPosExample {
    /**
     * The listener's thread adds to this queue and answer drains it on the test thread; the
     * blocking queue hands responses between the two.
     */
    private final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        Devices.setUp(RuntimeEnvironment.getApplication());
        try {
            payments();
            device();
        } finally {
            Devices.tearDown();
        }
    }

    private void payments() throws Exception {
        // Integer.getInteger reads a system property as an int, falling back to 1250 and 150 cents
        // when the property is unset or not a number.
        int amount = Integer.getInteger("amount", 1250);
        int tip = Integer.getInteger("tip", 150);
        String currency = System.getProperty("currency", "EUR");
        // One timestamp in the form yyyyMMddHHmmss serves all four requests.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        PaymentService service = new PaymentService();
        service.setHostname("127.0.0.1");
        // connect reports through callbacks; the latch lets the test wait up to five seconds for
        // onConnected.
        CountDownLatch connected = new CountDownLatch(1);
        service.connect(new ConnectionListener() {
            public void onConnected() {
                connected.countDown();
            }

            public void onUnknownHost(UnknownHostException e) {
                System.out.println("> unknown host: " + e);
            }

            public void onSocketFail(IOException e) {
                System.out.println("> connection failed: " + e);
            }
        });
        // If no connection arrives in time, the payment steps are skipped and run still goes on to
        // device.
        if (!connected.await(5, TimeUnit.SECONDS)) return;
        service.listen(new ResponseListener() {
            public void onResponseReceived(Response r) {
                System.out.println("< " + r.msgType + " " + r.transID + " " + r.responseCode + " " + r.responseText.trim()
                        + ", trace " + r.stan + ", original trace " + r.origStan + ", " + r.ecrData.trim());
                for (String text : new String[] {r.getCustomerReceipt(), r.getReconciliationResponse()}) {
                    if (text != null && !text.isEmpty()) System.out.println("  " + text.replace("\n", "\n  "));
                }
                // Status messages are queued too; answer skips them.
                responses.add(r);
            }

            public void onReadFailed() {
                System.out.println("< read failed");
            }

            public void onDisconnected() {
                System.out.println("< disconnected");
            }
        });
        System.out.println("> sale " + amount + " tip " + tip + " " + currency);
        service.sale(1, "1", now, amount, tip, currency);
        // The sale's answer supplies the trace number needed for the reversal; it is null if no
        // matching answer arrived.
        Response sale = answer("1");
        System.out.println("> refund " + Integer.getInteger("refund", 500));
        service.refund(1, "2", now, Integer.getInteger("refund", 500), currency);
        answer("2");
        System.out.println("> reversal of the sale, trace " + (sale == null ? null : sale.stan));
        // The reversal amount is the sale's total, for example 1250 + 150 = 1400. With no sale
        // answer nothing is sent, yet answer("3") still waits and prints "no answer".
        if (sale != null) service.cancellation(1, "3", now, sale.stan, amount + tip, currency);
        answer("3");
        System.out.println("> reconciliation");
        service.requestReconciliation("4", now);
        answer("4");
        service.disconnect();
    }

    /** The answer to request ID (its status messages are printed on the way). */
    private Response answer(String id) throws InterruptedException {
        // Each poll waits up to five seconds. Responses for other IDs are taken off the queue and
        // dropped, so the loop ends only on a match or after five seconds without any response.
        for (Response r; (r = responses.poll(5, TimeUnit.SECONDS)) != null; ) {
            // transID carries the ID right-aligned in 20 characters with zeros in front, for
            // example "3" becomes nineteen zeros followed by "3".
            if (r.transID.equals(String.format("%20s", id).replace(' ', '0'))
                    && !Response.MessageType.STATUS_MESSAGE.equals(r.msgType)) return r;
        }
        System.out.println("  no answer");
        return null;
    }

    private void device() throws Exception {
        int block = Integer.getInteger("block", 5);
        byte[] data = System.getProperty("data", "sixteen bytes ok").getBytes();
        SmartPOSController controller = new SmartPOSController();
        // Both callbacks count the latch down; the await result is ignored, so the printer part
        // runs even after ten seconds without either.
        CountDownLatch done = new CountDownLatch(1);
        System.out.println("> RF open");
        controller.RFOpen(3000, (byte) 1, new SmartPOSController.OpenListener() {
            public void onDetected(CardControl card, int cardType, byte[] uid) {
                // BigInteger with signum 1 reads the bytes as unsigned, and the width of two hex
                // digits per byte keeps leading zeros, for example {0x04, 0xAB} gives "04AB".
                System.out.println("  card type " + cardType + ", UID " + String.format("%0" + uid.length * 2 + "X", new BigInteger(1, uid)));
                System.out.println("  authenticate block " + block + ": "
                        + card.RFAuthenticateM1(RFKeyMode.KEY_A, new byte[] {-1, -1, -1, -1, -1, -1}, block, uid));
                System.out.println("  write block " + block + ": " + card.RFWriteBlock(block, data));
                Pair<RFReturnCode, byte[]> read = card.RFReadBlock(block);
                System.out.println("  read block " + block + ": " + read.first + " " + Arrays.toString(read.second) + " \"" + new String(read.second) + "\"");
                System.out.println("  close: " + card.RFClose());
                done.countDown();
            }

            public void onError(RFReturnCode err) {
                System.out.println("  " + err);
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        System.out.println("> print: open " + controller.PrinterOpen() + ", print " + controller.PrinterPrint(System.getProperty("print", "Total EUR 12.50"), 0)
                + ", feed " + controller.PrinterFeedLine(1) + ", close " + controller.PrinterClose());
        // Indents each line of the device's recorded print text under the summary.
        System.out.println("  printed: " + Devices.smartPosDevice.printed().replace("\n", "\n  "));
    }
}
