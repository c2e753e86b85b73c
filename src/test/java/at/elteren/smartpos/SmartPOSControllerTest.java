/*
 * Exercises SmartPOSController's contactless reader and printer calls against one SmartPosDevice,
 * which startDevice creates on the port from SmartPosDevice.portSetting() and the tests share.
 * Each RF test first sets the card with placeCard or removeCard, then opens the reader through
 * open. open runs the card work inside onDetected and gathers the result, an error code or a
 * thrown exception into a single future. Tests wait on that future for a bounded time, so a
 * callback that never arrives fails the test instead of hanging it. The printer test checks the
 * text the device recorded.
 */
package at.elteren.smartpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.elteren.smartpos.data.PrinterReturnCode;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.smartpos.SmartPosDevice;

/**
 * The RF reader and printer jobs of SmartPOSController against the device service stand-in on
 * 127.0.0.1:9991, the port the controller names.
 */
public class SmartPOSControllerTest {
    /**
     * The card UID placed on the device; open runs the work only when onDetected reports exactly
     * these bytes together with card type 1.
     */
    private static final byte[] UID = {0x04, 0x1A, 0x2B, 0x3C};
    /**
     * The six-byte key that the device accepts as KEY_A for blocks 5 and 8 in the tests below.
     */
    private static final byte[] TRANSPORT_KEY = {-1, -1, -1, -1, -1, -1};
    /**
     * Static and shared; openWithoutDeviceServiceFailsToConnect closes it and assigns a new
     * instance, so the tests after it and stopDevice use that new one.
     */
    private static SmartPosDevice device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new SmartPosDevice(SmartPosDevice.portSetting());
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }

    /** Opens the reader; the work runs on the card in onDetected, as the listen thread hands it. */
    private static <T> CompletableFuture<Object> open(SmartPOSController c, int timeout, Function<CardControl, T> work) {
        // The future holds one of four kinds of value: the work's return value, a "uid ..." string
        // for another card or type, the RuntimeException the work threw, or the RFReturnCode from
        // onError. Asserts tell these kinds apart.
        CompletableFuture<Object> result = new CompletableFuture<>();
        c.RFOpen(timeout, (byte) 1, new SmartPOSController.OpenListener() {
            public void onDetected(CardControl card, int cardType, byte[] uid) {
                try {
                    // Arrays.equals compares the byte contents, since equals on arrays compares
                    // only identity.
                    result.complete(Arrays.equals(uid, UID) && cardType == 1 ? work.apply(card) : "uid " + Arrays.toString(uid));
                } catch (RuntimeException e) {
                    // An exception thrown inside work would otherwise stay on the listener's
                    // thread; completing with it hands it back to the test's get.
                    result.complete(e);
                }
            }

            public void onError(RFReturnCode err) {
                result.complete(err);
            }
        });
        return result;
    }

    @Test
    public void cardDetectedIsAuthenticatedWrittenReadTransmittedAndClosed() throws Exception {
        device.placeCard(UID, 1);
        SmartPOSController c = new SmartPOSController();
        byte[] data = "sixteen bytes ok".getBytes();
        List<Object> seen = new ArrayList<>();
        // Each step appends its result to seen in order, so one list comparison checks the whole
        // sequence; the value returned is RFIsConnected after RFClose, which must be false.
        Object r = open(c, 2000, card -> {
            seen.add(c.RFIsConnected());
            seen.add(card.RFAuthenticateM1(RFKeyMode.KEY_A, TRANSPORT_KEY, 5, UID));
            seen.add(card.RFWriteBlock(5, data));
            Pair<RFReturnCode, byte[]> read = card.RFReadBlock(5);
            seen.add(read.first);
            seen.add(new String(read.second));
            // The expected answer is the four UID bytes 4, 26, 43, 60 followed by -112 and 0.
            Pair<RFReturnCode, byte[]> uid = card.RFTransmit(new byte[] {-1, (byte) 0xCA, 0, 0, 0});
            seen.add(Arrays.toString(uid.second));
            // The first APDU reads 16 bytes of block 5, so the first answer starts with the data
            // just written; copyOf keeps only those 16 bytes.
            ArrayList<byte[]> apdus = new ArrayList<>(Arrays.asList(new byte[] {-1, (byte) 0xB0, 0, 5, 16}, new byte[] {0, (byte) 0xA4}));
            Pair<RFReturnCode, ArrayList<byte[]>> answers = card.RFTransmit(apdus);
            seen.add(answers.second.size());
            seen.add(new String(Arrays.copyOf(answers.second.get(0), 16)));
            seen.add(card.RFAuthenticateM0(new byte[16]));
            seen.add(card.RFClose());
            return c.RFIsConnected();
        }).get(5, TimeUnit.SECONDS);
        assertEquals(false, r);
        assertEquals(Arrays.asList(true, RFReturnCode.SUCCESS, RFReturnCode.SUCCESS, RFReturnCode.SUCCESS, "sixteen bytes ok",
                "[4, 26, 43, 60, -112, 0]", 2, "sixteen bytes ok", RFReturnCode.SUCCESS, RFReturnCode.SUCCESS), seen);
    }

    @Test
    public void blocksNeedTheSectorKeyOfTheCardFound() throws Exception {
        device.placeCard(UID, 1);
        SmartPOSController c = new SmartPOSController();
        List<Object> seen = new ArrayList<>();
        open(c, 2000, card -> {
            // No authentication has happened yet, so reading block 8 gives NOT_AUTHENTICATED.
            seen.add(card.RFReadBlock(8).first);
            // A KEY_B attempt and an attempt with a UID other than the card's both give
            // AUTHENTICATION_FAILED; only the KEY_A call with the card's UID succeeds.
            seen.add(card.RFAuthenticateM1(RFKeyMode.KEY_B, new byte[6], 8, UID));
            seen.add(card.RFAuthenticateM1(RFKeyMode.KEY_A, TRANSPORT_KEY, 8, new byte[] {1, 2, 3, 4}));
            seen.add(card.RFAuthenticateM1(RFKeyMode.KEY_A, TRANSPORT_KEY, 8, UID));
            // Block 12 lies in a different sector from block 8, so writing it after authenticating
            // block 8 still gives NOT_AUTHENTICATED.
            seen.add(card.RFWriteBlock(12, new byte[16]));
            return card.RFClose();
        }).get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(RFReturnCode.NOT_AUTHENTICATED, RFReturnCode.AUTHENTICATION_FAILED,
                RFReturnCode.AUTHENTICATION_FAILED, RFReturnCode.SUCCESS, RFReturnCode.NOT_AUTHENTICATED), seen);
    }

    @Test
    public void openWithoutCardTimesOutAndRFCloseClosesTheReader() throws Exception {
        device.removeCard();
        SmartPOSController c = new SmartPOSController();
        // With no card, a 300 ms open ends in onError with TIMEOUT, and RFClose afterwards still
        // answers SUCCESS.
        assertEquals(RFReturnCode.TIMEOUT, open(c, 300, card -> "card").get(5, TimeUnit.SECONDS));
        assertEquals(RFReturnCode.SUCCESS, c.RFClose());
        assertFalse(c.RFIsConnected());
    }

    @Test
    public void openWhileTheLastReadWaitsEndsThatReadFirst() throws Exception {
        device.removeCard();
        SmartPOSController c = new SmartPOSController();
        // Neither open finds a card, so both would wait up to 5000 ms; the card is placed only
        // after the second open.
        CompletableFuture<Object> first = open(c, 5000, card -> "first read");
        CompletableFuture<Object> second = open(c, 5000, card -> card.RFClose());
        // The first read must already be finished when the second open returns, ending with an
        // RFReturnCode rather than a card result.
        assertTrue(first.isDone());
        assertTrue(String.valueOf(first.get()), first.get() instanceof RFReturnCode);
        device.placeCard(UID, 1);
        assertEquals(RFReturnCode.SUCCESS, second.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void rfCloseGoesToTheConfiguredHostNotToLocalhost() {
        // Records the count first: an unchanged count shows that the RFClose never reached the
        // device on 127.0.0.1.
        int closes = device.closes();
        // the stand-in listens on 127.0.0.1 only: no device service answers at 127.0.0.2
        assertEquals(RFReturnCode.INTERNAL_ERROR, new SmartPOSController("127.0.0.2").RFClose());
        assertEquals(closes, device.closes());
    }

    @Test
    public void openWithoutDeviceServiceFailsToConnect() throws Exception {
        // Closes the shared device so nothing answers on the port; the finally block starts a new
        // one for the tests that follow.
        device.close();
        try {
            // Without a service, open ends in onError with CONNECTION_FAILED and RFClose returns
            // INTERNAL_ERROR.
            assertEquals(RFReturnCode.CONNECTION_FAILED, open(new SmartPOSController(), 300, card -> "card").get(5, TimeUnit.SECONDS));
            assertEquals(RFReturnCode.INTERNAL_ERROR, new SmartPOSController().RFClose());
        } finally {
            device = new SmartPosDevice(SmartPosDevice.portSetting());
        }
    }

    @Test
    public void printerPrintsTextAndFeedsWhileOpen() {
        SmartPOSController c = new SmartPOSController();
        // Printer calls return the int value of a PrinterReturnCode, so each expectation uses
        // .value.
        assertEquals(PrinterReturnCode.SUCCESS.value, c.PrinterOpen());
        assertEquals(PrinterReturnCode.SUCCESS.value, c.PrinterGetStatus());
        assertEquals(PrinterReturnCode.SUCCESS.value, c.PrinterPrint("Total EUR 12.50", 0));
        assertEquals(PrinterReturnCode.SUCCESS.value, c.PrinterFeedLine(2));
        assertEquals(PrinterReturnCode.SUCCESS.value, c.PrinterClose());
        // The text the device recorded must end with the printed line followed by two newlines;
        // the message shows the full text on failure.
        assertTrue(device.printed(), device.printed().endsWith("Total EUR 12.50\n\n"));
        // After PrinterClose a print answers NOT_OPEN, and its text never reaches the device.
        assertEquals(PrinterReturnCode.NOT_OPEN.value, c.PrinterPrint("after close", 0));
        assertFalse(device.printed().contains("after close"));
    }
}
