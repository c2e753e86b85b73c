/*
 * Opens a serial port and exchanges framed ZVT APDUs over it; initConnection must run first, since
 * it binds the inherited in and out streams. getCommand turns a hex APDU into a full frame.
 * sendMessage writes its hex unchanged and waits for one ACK byte, so it expects such a frame.
 * receiveResponse reads one frame, removes the stuffing, acknowledges it and passes the bare APDU
 * to the response's parse.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Transport over a serial line (RS232, 8 data bits, no parity): each APDU travels in a frame of
 * DLE STX, the APDU with each DLE doubled, DLE ETX and a CRC-16 (CCITT, reflected, start 0) of the
 * APDU and ETX, low byte first. The receiver of a frame answers ACK (06) or NAK (15).
 */
class SerialTransportLayer extends TransportLayer {
    private static final int DLE = 0x10;
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ACK = 0x06;

    private final String portName;
    private final int baudRate;
    private final int stopBits;
    private SerialPort port;

    protected SerialTransportLayer(List<IntermediateStatusInformationListener> statusInfoListeners, String portName,
            int baudRate, int stopBits, int timeout3, int timeout4, int delayBetweenCommands) {
        super(statusInfoListeners, timeout3, timeout4, delayBetweenCommands);
        this.portName = portName;
        this.baudRate = baudRate;
        this.stopBits = stopBits;
    }

    @Override
    protected boolean initConnection() {
        if (connectionEstablished) {
            log.debug("Already connected.");
            // A second call leaves the open port alone and returns false, the same result as a
            // failed open.
            return false;
        }
        log.debug("Open serial port " + portName + " with " + baudRate + " baud, " + stopBits + " stop bits");
        try {
            port = SerialPort.getCommPort(portName);
            port.setComPortParameters(baudRate, 8, stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT,
                    SerialPort.NO_PARITY);
            // With these settings the port's reads block with no limit of their own; the
            // TimeoutException caught in receiveResponse comes from readByte.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
            if (!port.openPort()) {
                log.error("Can't open serial port " + portName);
                return false;
            }
            in = port.getInputStream();
            out = port.getOutputStream();
            // Set only once the port is open and both streams are bound; closeConnection closes
            // the port only while it is set.
            connectionEstablished = true;
            return true;
        } catch (Exception e) {
            log.error(e.getMessage());
            return false;
        }
    }

    @Override
    protected void closeConnection() {
        if (connectionEstablished) {
            port.closePort();
            connectionEstablished = false;
        }
    }

    @Override
    protected boolean sendMessage(String messageApdu) {
        log.debug("[SEND - HEX] >> " + messageApdu);
        try {
            out.write(Helper.hexStringToByteArray(messageApdu));
            out.flush();
            int answer = Helper.getUnsignedByte(readByte());
            // Exactly one byte is read as the answer. Anything but 0x06, such as NAK 0x15, makes
            // the send fail, with no retry here.
            if (answer != ACK) {
                log.warn(String.format("Terminal answered %02X instead of ACK", answer));
                return false;
            }
            return true;
        } catch (Exception e) {
            log.warn(e.getMessage());
            return false;
        }
    }

    @Override
    protected ZVTResponse receiveResponse(ZVTResponse response) throws ECRException {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        try {
            // skip to the frame start DLE STX
            int previous = -1;
            int b = Helper.getUnsignedByte(readByte());
            while (!(previous == DLE && b == STX)) {
                previous = b;
                b = Helper.getUnsignedByte(readByte());
            }
            while (true) {
                b = Helper.getUnsignedByte(readByte());
                // Undoes the stuffing: 10 10 yields one 10, and 10 03 ends the APDU. After any
                // other DLE only the following byte is kept.
                if (b == DLE) {
                    int next = Helper.getUnsignedByte(readByte());
                    if (next == ETX) {
                        break;
                    }
                    apdu.write(next);
                } else {
                    apdu.write(b);
                }
            }
            // The two CRC bytes are read and dropped so they are not mistaken for data of the next
            // frame.
            readByte();
            readByte();
            out.write(ACK);
            out.flush();
        } catch (TimeoutException e) {
            throw new ECRException("Timeout: " + e.getMessage());
        } catch (java.io.IOException e) {
            throw new ECRException(e);
        }
        byte[] bytes = apdu.toByteArray();
        log.debug("[RECV - HEX] << " + Helper.byteArrayToHex(bytes));
        return response.parse(bytes);
    }

    @Override
    protected String getCommand(String hexCmd) {
        byte[] data = Helper.hexStringToByteArray(hexCmd);
        // The CRC covers the unstuffed APDU plus ETX, not the doubled DLEs; for APDU 06 10 the
        // frame is 1002 06 1010 1003 followed by the CRC.
        StringBuilder frame = new StringBuilder("1002");
        for (byte b : data) {
            frame.append(String.format("%02X", b & 0xFF));
            if ((b & 0xFF) == DLE) {
                frame.append("10");
            }
        }
        int crc = crc(data);
        // Low byte first: a CRC of 0x1234 is written as 34 12.
        frame.append("1003").append(String.format("%02X%02X", crc & 0xFF, (crc >> 8) & 0xFF));
        return frame.toString();
    }

    /** CRC-16 CCITT, reflected (polynomial 0x8408), start value 0, over the data and ETX. */
    static int crc(byte[] data) {
        int crc = 0;
        // Runs data.length + 1 rounds; the last round feeds ETX.
        for (int i = 0; i <= data.length; i++) {
            crc ^= (i < data.length ? data[i] : ETX) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
