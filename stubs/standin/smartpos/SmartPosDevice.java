package standin.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.PrinterReturnCode;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import standin.LoopbackServer;

/**
 * Stands in for the SmartPOS device service: the RF card reader and the printer behind a TCP server
 * on 127.0.0.1 (setting smartposdevice.port, 9991 as the library names it; 0 takes a free port,
 * printed). Frames are the library's Command frames; each reply's type is the request's with 0x0100
 * set and its first parameter is the status byte. The card on the reader is a MIFARE Classic 1K
 * (64 blocks of 16 bytes, key A and key B of each sector in its trailer, FF x 6 at first, and a
 * 16-byte key for the M0 authentication, zeros at first) placed by setting smartposdevice.card (its
 * UID in hex; smartposdevice.cardType its type bit, 1 by default) or by placeCard. Blocks written are
 * read back; APDUs (get UID FF CA, read binary FF B0, update binary FF D6) are answered from the
 * card. The printer keeps the text it printed.
 */
public final class SmartPosDevice extends LoopbackServer {

    private static final int BLOCKS = 64;


    private final Object reader = new Object();
    private Card card;
    /** Counts the closes of the reader, so an open waiting for a card ends at a close. */
    private int closes;

    private boolean printerOpen;
    private final StringBuilder printed = new StringBuilder();

    private static final class Card {
        final byte type;
        final byte[] uid;
        final byte[][] blocks = new byte[BLOCKS][16];
        final byte[] m0Key = new byte[16];

        Card(byte[] uid, int type) {
            this.uid = uid.clone();
            this.type = (byte) type;
            System.arraycopy(uid, 0, blocks[0], 0, Math.min(uid.length, 16));
            for (int t = 3; t < BLOCKS; t += 4) {
                Arrays.fill(blocks[t], (byte) 0xFF);
                System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[t], 6, 4);
            }
        }

        byte[] key(byte mode, int sector) {
            byte[] trailer = blocks[sector * 4 + 3];
            return Arrays.copyOfRange(trailer, mode == RFKeyMode.KEY_A.value ? 0 : 10, mode == RFKeyMode.KEY_A.value ? 6 : 16);
        }
    }

    /** What one connection has done with the card it found. */
    private static final class Session {
        Card card;
        /** The reader's close count when the card was found: a close ends the session's card. */
        int opened;
        boolean m0;
        int sector = -1;
    }

    public SmartPosDevice(int port) throws IOException {
        super("SmartPOS device service", port);
        String uid = System.getProperty("smartposdevice.card", "").trim();
        if (!uid.isEmpty()) {
            placeCard(hex(uid), Integer.getInteger("smartposdevice.cardType", 1));
        }
        start();
    }

    /** The port setting smartposdevice.port, 9991 where unset. */
    public static int portSetting() {
        return Integer.getInteger("smartposdevice.port", 9991);
    }

    /** Puts a card with this UID and type bit on the reader, in place of any card there. */
    public void placeCard(byte[] uid, int type) {
        synchronized (reader) {
            card = new Card(uid, type);
            reader.notifyAll();
        }
    }

    public void removeCard() {
        synchronized (reader) {
            card = null;
        }
    }

    /** How often the reader was closed (RF close) since the start. */
    public int closes() {
        synchronized (reader) {
            return closes;
        }
    }

    /** The text printed since the start, feeds as line breaks. */
    public String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    @Override
    protected void serve(Socket client) {
        Session session = new Session();
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (running) {
                int size = in.readInt();
                if (size < 2 || size > 1 << 20) break;
                byte[] frame = ByteBuffer.allocate(4 + size).putInt(size).array();
                in.readFully(frame, 4, size);
                Command request = new Command(frame);
                Command reply = answer(request, session);
                out.write(reply.toByteArray());
                out.flush();
            }
        } catch (IOException | IllegalArgumentException e) {
            // the client closed the connection or sent a broken frame
        }
    }

    private Command answer(Command request, Session session) {
        Command reply = new Command((short) (request.messageType | 0x0100));
        byte[][] result;
        switch (request.messageType) {
            case 0x01: result = open(request, session); break;
            case 0x02: result = authenticateM0(request, session); break;
            case 0x03: result = authenticateM1(request, session); break;
            case 0x04: result = readBlock(request, session); break;
            case 0x05: result = writeBlock(request, session); break;
            case 0x06: result = closeReader(); break;
            case 0x07: result = transmit(request, session); break;
            case 0x11: case 0x12: case 0x13: case 0x14: case 0x15: result = printer(request); break;
            default: result = status(RFReturnCode.INTERNAL_ERROR);
        }
        for (byte[] p : result) reply.addParam(p);
        return reply;
    }

    private static byte[][] status(RFReturnCode code, byte[]... data) {
        byte[][] r = new byte[data.length + 1][];
        r[0] = new byte[] {code.value};
        System.arraycopy(data, 0, r, 1, data.length);
        return r;
    }

    private static int intParam(Command c, int index) {
        byte[] p = c.getParam(index);
        if (p == null || p.length != 4) throw new IllegalStateException("parameter " + index);
        return ByteBuffer.wrap(p).getInt();
    }

    /** Waits up to the timeout for a card whose type is in the mask. */
    private byte[][] open(Command c, Session session) {
        byte[] mask = c.getParam(1);
        if (c.getParam(0) == null || c.getParam(0).length != 4 || mask == null || mask.length != 1) {
            return status(RFReturnCode.INVALID_PARAMETER);
        }
        long end = System.currentTimeMillis() + Math.max(0, intParam(c, 0));
        synchronized (reader) {
            int closesAtStart = closes;
            while (card == null || (card.type & mask[0]) == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return status(RFReturnCode.TIMEOUT);
                if (closes != closesAtStart || !running) return status(RFReturnCode.NO_CARD);
                try {
                    reader.wait(left);
                } catch (InterruptedException e) {
                    return status(RFReturnCode.INTERNAL_ERROR);
                }
            }
            session.card = card;
            session.opened = closes;
            session.m0 = false;
            session.sector = -1;
            return status(RFReturnCode.SUCCESS, new byte[] {card.type}, card.uid.clone());
        }
    }

    /** Closes the reader: every open waiting for a card ends. */
    private byte[][] closeReader() {
        synchronized (reader) {
            closes++;
            reader.notifyAll();
        }
        return status(RFReturnCode.SUCCESS);
    }

    /** The card this connection found, while it is still on the reader. */
    private Card present(Session session) {
        synchronized (reader) {
            return session.card != null && session.card == card && session.opened == closes ? card : null;
        }
    }

    private byte[][] authenticateM0(Command c, Session session) {
        Card k = present(session);
        if (k == null) return status(RFReturnCode.NO_CARD);
        byte[] key = c.getParam(0);
        if (key == null || key.length != 16) return status(RFReturnCode.INVALID_PARAMETER);
        session.m0 = Arrays.equals(key, k.m0Key);
        return status(session.m0 ? RFReturnCode.SUCCESS : RFReturnCode.AUTHENTICATION_FAILED);
    }

    private byte[][] authenticateM1(Command c, Session session) {
        Card k = present(session);
        if (k == null) return status(RFReturnCode.NO_CARD);
        byte[] mode = c.getParam(0);
        byte[] key = c.getParam(1);
        byte[] block = c.getParam(2);
        byte[] serial = c.getParam(3);
        if (mode == null || mode.length != 1 || (mode[0] != RFKeyMode.KEY_A.value && mode[0] != RFKeyMode.KEY_B.value)
                || key == null || key.length != 6 || block == null || block.length != 4 || serial == null) {
            return status(RFReturnCode.INVALID_PARAMETER);
        }
        int b = ByteBuffer.wrap(block).getInt();
        if (b < 0 || b >= BLOCKS) return status(RFReturnCode.INVALID_PARAMETER);
        synchronized (k) {
            boolean ok = Arrays.equals(serial, k.uid) && Arrays.equals(key, k.key(mode[0], b / 4));
            session.sector = ok ? b / 4 : -1;
            return status(ok ? RFReturnCode.SUCCESS : RFReturnCode.AUTHENTICATION_FAILED);
        }
    }

    /** The card's block, where the connection authenticated its sector (or by M0). */
    private RFReturnCode access(Session session, Card k, int block) {
        if (k == null) return RFReturnCode.NO_CARD;
        if (block < 0 || block >= BLOCKS) return RFReturnCode.INVALID_PARAMETER;
        return session.m0 || session.sector == block / 4 ? RFReturnCode.SUCCESS : RFReturnCode.NOT_AUTHENTICATED;
    }

    private byte[][] readBlock(Command c, Session session) {
        if (c.getParam(0) == null || c.getParam(0).length != 4) return status(RFReturnCode.INVALID_PARAMETER);
        int block = intParam(c, 0);
        Card k = present(session);
        RFReturnCode rc = access(session, k, block);
        if (rc != RFReturnCode.SUCCESS) return status(rc);
        synchronized (k) {
            return status(rc, k.blocks[block].clone());
        }
    }

    /** Block 0 (the UID) is read-only; writing a sector trailer sets the sector's keys. */
    private byte[][] writeBlock(Command c, Session session) {
        byte[] data = c.getParam(1);
        if (c.getParam(0) == null || c.getParam(0).length != 4 || data == null || data.length != 16) {
            return status(RFReturnCode.INVALID_PARAMETER);
        }
        int block = intParam(c, 0);
        Card k = present(session);
        RFReturnCode rc = block == 0 ? RFReturnCode.INVALID_PARAMETER : access(session, k, block);
        if (rc != RFReturnCode.SUCCESS) return status(rc);
        synchronized (k) {
            k.blocks[block] = data.clone();
        }
        return status(rc);
    }

    /** Answers each APDU of the request in order, with its data and status word. */
    private byte[][] transmit(Command c, Session session) {
        Card k = present(session);
        if (k == null) return status(RFReturnCode.NO_CARD);
        byte[][] answers = new byte[0][];
        for (int i = 0; c.getParam(i) != null; i++) {
            answers = Arrays.copyOf(answers, i + 1);
            answers[i] = apdu(c.getParam(i), session, k);
        }
        return status(RFReturnCode.SUCCESS, answers);
    }

    private byte[] apdu(byte[] a, Session session, Card k) {
        if (a.length < 4) return new byte[] {0x67, 0x00};
        if ((a[0] & 0xFF) != 0xFF) return new byte[] {0x6E, 0x00};
        int block = a[3] & 0xFF;
        switch (a[1] & 0xFF) {
            case 0xCA:
                return concat(k.uid, new byte[] {(byte) 0x90, 0x00});
            case 0xB0:
                if (access(session, k, block) != RFReturnCode.SUCCESS) return new byte[] {0x69, (byte) 0x82};
                synchronized (k) {
                    return concat(k.blocks[block], new byte[] {(byte) 0x90, 0x00});
                }
            case 0xD6:
                if (a.length != 5 + 16 || (a[4] & 0xFF) != 16 || block == 0) return new byte[] {0x67, 0x00};
                if (access(session, k, block) != RFReturnCode.SUCCESS) return new byte[] {0x69, (byte) 0x82};
                synchronized (k) {
                    k.blocks[block] = Arrays.copyOfRange(a, 5, 21);
                }
                return new byte[] {(byte) 0x90, 0x00};
            default:
                return new byte[] {0x6D, 0x00};
        }
    }

    private byte[][] printer(Command c) {
        PrinterReturnCode rc;
        synchronized (printed) {
            switch (c.messageType) {
                case 0x11:
                    printerOpen = true;
                    rc = PrinterReturnCode.SUCCESS;
                    break;
                case 0x12:
                    rc = printerOpen ? PrinterReturnCode.SUCCESS : PrinterReturnCode.NOT_OPEN;
                    printerOpen = false;
                    break;
                case 0x13:
                    rc = printerOpen ? PrinterReturnCode.SUCCESS : PrinterReturnCode.NOT_OPEN;
                    break;
                case 0x14:
                    if (c.getParam(0) == null || c.getParam(0).length != 1 || c.getParam(1) == null) {
                        rc = PrinterReturnCode.FAILED;
                    } else if (!printerOpen) {
                        rc = PrinterReturnCode.NOT_OPEN;
                    } else {
                        printed.append(new String(c.getParam(1)));
                        rc = PrinterReturnCode.SUCCESS;
                    }
                    break;
                default:
                    if (c.getParam(0) == null || c.getParam(0).length != 1) {
                        rc = PrinterReturnCode.FAILED;
                    } else if (!printerOpen) {
                        rc = PrinterReturnCode.NOT_OPEN;
                    } else {
                        for (int i = 0; i < (c.getParam(0)[0] & 0xFF); i++) printed.append('\n');
                        rc = PrinterReturnCode.SUCCESS;
                    }
            }
        }
        return new byte[][] {{(byte) rc.value}};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    @Override
    public void close() {
        super.close();
        synchronized (reader) {
            reader.notifyAll();
        }
    }
}
