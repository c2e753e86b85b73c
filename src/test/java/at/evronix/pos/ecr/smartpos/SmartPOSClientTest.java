/*
 * Checks SmartPOSClient's contactless reads against one SmartPosDevice started on the port from
 * portSetting, with a fresh client before each test. read registers a listener that removes itself
 * on its first callback and completes a future with the tag ID or with the error message and
 * description joined by a space. Only then does it start the read. The device's close counter,
 * checked through awaitReaderClosed, shows that the client closed the reader after a read or a
 * stop.
 */
package at.evronix.pos.ecr.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.smartpos.SmartPosDevice;

/**
 * Contactless card reads of SmartPOSClient through the SmartPOS device service stand-in on
 * 127.0.0.1:9991.
 */
public class SmartPOSClientTest {
    private static SmartPosDevice device;
    private SmartPOSClient client;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new SmartPosDevice(SmartPosDevice.portSetting());
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }

    @Before
    public void newClient() {
        client = new SmartPOSClient("03123456", "12345678", "127.0.0.1", 1, 5000, false, "EN", "EUR");
    }

    /** Starts a read; the listener removes itself when told, as the x3000 plugin's does. */
    private CompletableFuture<String> read(int timeout) {
        CompletableFuture<String> result = new CompletableFuture<>();
        client.addCTLSListener(new CTLSCardListener() {
            public void onCardRead(String tagId, byte[] data) {
                // Removing the listener before completing means each read's future gets only its
                // own callback, even when reads follow one another directly.
                client.removeCTLSListener(this);
                result.complete(tagId);
            }

            public void onError(String errorMessage, String errorDescription) {
                client.removeCTLSListener(this);
                result.complete(errorMessage + " " + errorDescription);
            }
        });
        client.startCTLSCardRead(timeout);
        return result;
    }

    /** Waits (bounded) until the reader was closed more often than before. */
    private static void awaitReaderClosed(int before) throws InterruptedException {
        // The reader is closed after the callback has run, so the count is polled every 10 ms for
        // up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (device.closes() <= before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("the reader was closed", device.closes() > before);
    }

    @Test
    public void cardReadGivesTheUidAndClosesTheReader() throws Exception {
        device.placeCard(new byte[] {0x04, (byte) 0xAB, 0x12, (byte) 0xCD}, 1);
        int closes = device.closes();
        // The UID bytes 04 AB 12 CD come back as the uppercase hex string "04AB12CD".
        assertEquals("04AB12CD", read(2000).get(5, TimeUnit.SECONDS));
        awaitReaderClosed(closes);
    }

    @Test
    public void readsWithoutAPauseEachGiveTheUid() throws Exception {
        device.placeCard(new byte[] {0x04, (byte) 0xAB, 0x12, (byte) 0xCD}, 1);
        // Five reads in a row with no wait between them must each report the card.
        for (int i = 0; i < 5; i++) {
            assertEquals("04AB12CD", read(2000).get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void readWithoutCardTimesOut() throws Exception {
        device.removeCard();
        // A timeout reaches onError as message "1" and description "TIMEOUT".
        assertEquals("1 TIMEOUT", read(300).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopEndsTheReadBeforeItsTimeout() throws Exception {
        device.removeCard();
        int closes = device.closes();
        CompletableFuture<String> result = read(20000);
        // the read connects on its own thread; a stop before that finds the reader closed already
        Thread.sleep(300);
        client.stopCTLSCardRead();
        // The check is only that the read ended before its 20-second timeout; the exact stop
        // result is not fixed here.
        assertNotEquals("1 TIMEOUT", result.get(5, TimeUnit.SECONDS));
        awaitReaderClosed(closes);
    }
}
