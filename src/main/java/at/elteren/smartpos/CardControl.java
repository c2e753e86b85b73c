package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.Pair;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Sends RF card commands through the Postman. A request with command id n expects a response with
 * messageType 256 + n. For example, 2 expects 258 and 7 expects 263.
 */
public class CardControl {
    private final Postman postman;

    CardControl(Postman postman) {
        this.postman = postman;
    }

    /**
     * Sets the SO Timeout for the TCP connection to the Reader
     *
     * @param timeout Timeout in milliseconds
     * @throws SocketException if there is an error with the Socket
     */
    public void setSoTimeout(int timeout) throws SocketException {
        postman.setSoTimeout(timeout);
    }

    /**
     * Authenticates a Card that uses the MIFARE Classic.
     *
     * @param key key to authenticate with
     * @return RFReturnCode.SUCCESS or a Fail-message if the Authentication was successful
     * or not.
     */
    public RFReturnCode RFAuthenticateM0(byte[] key) {
        // Not connected, a wrong response type, or a missing first parameter all give
        // CONNECTION_FAILED. The first byte of parameter 0 is the return code.
        if (postman.isConnected()) {
            Command command = new Command((short) 2);
            command.addParam(key);
            postman.sendData(command.toByteArray());
            Command response = postman.readCommand();
            if (response != null && response.messageType == 258) {
                if (response.getParam(0) != null) {
                    return RFReturnCode.getEnum(response.getParam(0)[0]);
                }
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }

    /**
     * Authenticates a Card that uses one of the MIFARE Ultralight Classic.
     *
     * @param keyMode  Which key (A or B) should be used
     * @param key      key to use
     * @param blockNum Block number to authenticate
     * @param serial   Serial number of the card to authenticate
     * @return RFReturnCode.SUCCESS or a Fail-message if the Authentication was successful
     * or not.
     */
    public RFReturnCode RFAuthenticateM1(RFKeyMode keyMode, byte[] key, int blockNum, byte[] serial) {
        if (postman.isConnected()) {
            Command command = new Command((short) 3);
            command.addParam(new byte[]{keyMode.value});
            command.addParam(key);
            // The block number is sent as 4 bytes, big-endian by ByteBuffer default. For example,
            // 5 becomes 00 00 00 05.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(blockNum);
            command.addParam(buffer.array());
            command.addParam(serial);
            postman.sendData(command.toByteArray());
            Command response = postman.readCommand();
            if (response != null && response.messageType == 259) {
                if (response.getParam(0) != null) {
                    return RFReturnCode.getEnum(response.getParam(0)[0]);
                }
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }

    /**
     * Reads a specific block of an authenticated RF card using MIFARE Classic and MIFARE Ultralight Classic.
     *
     * @param blockNumber Block number to read
     * @return Return code and the block data
     */
    public Pair<RFReturnCode, byte[]> RFReadBlock(int blockNumber) {
        if (postman.isConnected()) {
            Command command = new Command((short) 4);
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(blockNumber);
            command.addParam(buffer.array());
            postman.sendData(command.toByteArray());
            Command response = postman.readCommand();
            if (response != null && response.messageType == 260) {
                if (response.getParam(0) != null) {
                    // A missing data parameter is replaced by a single 0x00 byte, so the byte
                    // array in the result is never null.
                    return Pair.create(RFReturnCode.getEnum(response.getParam(0)[0]), response.getParam(1) != null ? response.getParam(1) : new byte[]{0x00});
                }
            }
        }
        return Pair.create(RFReturnCode.CONNECTION_FAILED, new byte[]{0x00});
    }

    /**
     * Writes to a specific block of an authenticated RF card using MIFARE Classic and MIFARE Ultralight Classic.
     *
     * @param blockNumber Block number to write
     * @param data        Data to write to card
     * @return RFReturnCode.Success or RFReturnCode.Fail
     */
    public RFReturnCode RFWriteBlock(int blockNumber, byte[] data) {
        if (postman.isConnected()) {
            Command command = new Command((short) 5);
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(blockNumber);
            command.addParam(buffer.array());
            command.addParam(data);
            postman.sendData(command.toByteArray());
            Command response = postman.readCommand();
            if (response != null && response.messageType == 261) {
                if (response.getParam(0) != null) {
                    return RFReturnCode.getEnum(response.getParam(0)[0]);
                }
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }

    /**
     * Sends data to a connected card via the RF-Interface.
     * This method can only be used to send one Command to the card. To send more at once, see RFTransmit with an
     * ArrayList argument instead.
     *
     * @param data Data to send to the card
     * @return Usually returns the answer of the card with RFReturnCode.Success status or RFReturnCode.Fail if it fails
     */
    public Pair<RFReturnCode, byte[]> RFTransmit(byte[] data) {
        if (postman.isConnected()) {
            Command command = new Command((short) 7);
            command.addParam(data);
            postman.sendData(command.toByteArray());
            Command response = postman.readCommand();
            if (response != null && response.messageType == 263) {
                if (response.getParam(0) != null) {
                    return Pair.create(RFReturnCode.getEnum(response.getParam(0)[0]), response.getParam(1) != null ? response.getParam(1) : new byte[]{0x00});
                }
            }
        }
        return Pair.create(RFReturnCode.CONNECTION_FAILED, new byte[]{0x00});
    }

    /**
     * Sends data to a connected card via the RF-Interface.
     * This method can send as many commands to the card as you need, returning every response as an ArrayList of
     * byte-Arrays.
     *
     * @param data ArrayList of Data to send to the card
     * @return Returns an ArrayList of all answers of the card as well as a return code
     */
    public Pair<RFReturnCode, ArrayList<byte[]>> RFTransmit(ArrayList<byte[]> data) {
        if (postman.isConnected()) {
            Command command = new Command((short) 7);
            // Each command is a separate parameter of one request. Answers come back as parameters
            // 1..n in the same order, and collection stops at the first null parameter.
            for (byte[] b : data) {
                command.addParam(b);
            }
            postman.sendData(command.toByteArray());
            Command response = postman.readCommand();
            if (response != null && response.messageType == 263) {
                if (response.getParam(0) != null) {
                    ArrayList<byte[]> responses = new ArrayList<byte[]>();
                    int i = 1;
                    while (response.getParam(i) != null) {
                        responses.add(response.getParam(i));
                        i++;
                    }
                    return Pair.create(RFReturnCode.getEnum(response.getParam(0)[0]), responses);
                }
            }
        }
        return Pair.create(RFReturnCode.CONNECTION_FAILED, new ArrayList<byte[]>());
    }

    /**
     * Closes the RF connection.
     *
     * @return RFReturnCode.SUCCESS or a single Fail code
     */
    public RFReturnCode RFClose() {
        if (postman.isConnected()) {
            Command command = new Command((short) 6);
            postman.sendData(command.toByteArray());
            // The IOException can only come from disconnect. That is the only path that returns
            // CONNECTION_FAILED.
            try {
                Command response = postman.readCommand();
                if (response != null && response.messageType == 262) {
                    // The connection is dropped only when the reader answers 0x00. Every other
                    // outcome returns INTERNAL_ERROR and leaves the connection open.
                    if (response.getParam(0) != null && response.getParam(0)[0] == 0x00) {
                        postman.disconnect();
                        return RFReturnCode.SUCCESS;
                    }
                }
            } catch (IOException e) {
                return RFReturnCode.CONNECTION_FAILED;
            }
            return RFReturnCode.INTERNAL_ERROR;
        }
        return RFReturnCode.SUCCESS;
    }
}
