package at.evronix.pos.ecr.smartpos;

import at.evronix.pos.ecr.tecs.TecsClient;
import at.elteren.smartpos.CardControl;
import at.elteren.smartpos.SmartPOSController;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adds contactless card reading to the TECS client. Each detected card, or each read error, is
 * reported to every CTLSCardListener registered when that read started and still registered.
 */
public class SmartPOSClient extends TecsClient {

    private final SmartPOSController smartPOSController;
    /**
     * Listeners are iterated from the reader callbacks over a snapshot, so a listener may add or
     * remove listeners from inside onCardRead or onError.
     */
    private List<CTLSCardListener> ctlsListeners = new CopyOnWriteArrayList<>();

    public SmartPOSClient() {
        log.debug("Initializing SmartPOSClient");
        smartPOSController = new SmartPOSController();
    }

    public SmartPOSClient(String ip, String protocol, String cconfig, int port, int devtype, boolean checkSig, String sigcheckurl,
            String sigchecktoken) {
        super(ip, protocol, cconfig, port, devtype, checkSig, sigcheckurl, sigchecktoken);
        log.debug("Initializing SmartPOSClient");
        smartPOSController = new SmartPOSController();
    }

    public SmartPOSClient(String ip, String protocol, String cconfig, int port, int devtype, boolean checkSig, String sigcheckurl,
            String sigchecktoken, String[] responseCodes) {
        super(ip, protocol, cconfig, port, devtype, checkSig, sigcheckurl, sigchecktoken, responseCodes);
        log.debug("Initializing SmartPOSClient");
        smartPOSController = new SmartPOSController();
    }

    public void addCTLSListener(CTLSCardListener ctlslistener) {
        ctlsListeners.add(ctlslistener);
    }

    public void removeCTLSListener(CTLSCardListener ctlslistener) {
        ctlsListeners.remove(ctlslistener);
    }

    @Override
    public void startCTLSCardRead(int timeout) {
        log.debug("Entering startCTLSCardRead with timeout " + timeout + " ms");
        // Listeners receive the UID as an upper-case hex string and as the raw bytes. The
        // interface is closed before any listener is told.
        final List<CTLSCardListener> readListeners = new ArrayList<>(ctlsListeners);
        smartPOSController.RFOpen(timeout, (byte) 1, new SmartPOSController.OpenListener() {
            @Override
            public void onDetected(CardControl card, int channel, byte[] uuid) {
                String uuidString = ByteUtil.bytes2HexStr_2(uuid);
                log.debug("CTLSCardRead UUID: " + uuidString);
                smartPOSController.RFClose();
                for (CTLSCardListener listener : readListeners) {
                    if (ctlsListeners.contains(listener)) listener.onCardRead(uuidString.toUpperCase(), uuid);
                }
            }

            @Override
            public void onError(RFReturnCode rfReturnCode) {
                // The error code is passed as its decimal value in a string.
                stopCTLSCardRead();
                log.debug("CTLSCardRead error: " + ((int) rfReturnCode.value) + " " + rfReturnCode.toString());
                for (CTLSCardListener listener : readListeners) {
                    if (ctlsListeners.contains(listener)) listener.onError(((int) rfReturnCode.value) + "", rfReturnCode.toString());
                }
            }
        });
        log.debug("Leaving startCTLSCardRead");
    }

    @Override
    public void stopCTLSCardRead() {
        log.debug("Entering stopCTLSCardRead");
        // The interface is closed when this method returns. An already disconnected interface is
        // left alone, and exceptions are only printed.
        try {
            if (!smartPOSController.RFIsConnected()) {
                log.debug("Interface already closed!");
                return;
            }
            RFReturnCode rfReturnCode = smartPOSController.RFClose();
            log.debug("RFClose Return code: " + rfReturnCode.name());
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.debug("Leaving stopCTLSCardRead");
    }

    /**
     * Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, (byte) 0xFF}. A trailing
     * odd character is ignored, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            data[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
        }
        return data;
    }
}
