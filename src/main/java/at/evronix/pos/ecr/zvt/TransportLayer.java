package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Carries one ZVT command to the payment terminal and collects its answer: connect, send the
 * APDU, read the first answer (the terminal's acknowledgement) within timeout3, then read each
 * further message within timeout4 and acknowledge it with 800000, until a completion or an abort
 * message ends the command; then close the connection. A log-off is answered by the
 * acknowledgement alone.
 */
abstract class TransportLayer {

    protected static final String POSITIVE_ACK = "800000";

    protected final ILogger log = LogManager.getLogger();

    protected InputStream in;
    protected OutputStream out;
    protected volatile boolean connectionEstablished = false;

    private final List<IntermediateStatusInformationListener> statusInfoListeners;
    private final int timeout3;
    private final int timeout4;
    private final int delayBetweenCommands;
    private int readTimeout;
    private ExecutorService reader;

    /**
     * @param statusInfoListeners informed of the terminal's intermediate status messages
     * @param timeout3 ms to wait for the terminal's first answer to a command
     * @param timeout4 ms to wait for each further message (and to connect)
     * @param delayBetweenCommands ms to wait before each command is sent
     */
    protected TransportLayer(List<IntermediateStatusInformationListener> statusInfoListeners, int timeout3,
            int timeout4, int delayBetweenCommands) {
        this.statusInfoListeners = statusInfoListeners;
        this.timeout3 = timeout3;
        this.timeout4 = timeout4;
        this.delayBetweenCommands = delayBetweenCommands;
        this.readTimeout = timeout4;
    }

    protected abstract boolean initConnection();

    protected abstract void closeConnection();

    /** Sends one message; the message is given as hex text. */
    protected abstract boolean sendMessage(String messageApdu);

    /** Reads one message of the terminal and lets the response parse it. */
    protected abstract ZVTResponse receiveResponse(ZVTResponse response) throws ECRException;

    /** The message as this transport sends it, for the given APDU (hex). */
    protected abstract String getCommand(String hexCmd);

    protected int getTimeout3() {
        return timeout3;
    }

    protected int getTimeout4() {
        return timeout4;
    }

    protected int getDelayBetweenCommands() {
        return delayBetweenCommands;
    }

    /**
     * Runs one command on the terminal.
     *
     * @param apdu the command APDU as hex text
     * @return the terminal's answer, parsed
     * @throws ECRException when the terminal can't be reached, refuses the message or does not
     *             answer in time
     */
    public ZVTResponse execute(String apdu) throws ECRException {
        if (delayBetweenCommands > 0) {
            try {
                Thread.sleep(delayBetweenCommands);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!initConnection()) {
            throw new ECRException("Can't connect to the payment terminal.");
        }
        reader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "zvt-read");
            t.setDaemon(true);
            return t;
        });
        try {
            ZVTResponse response = new ZVTResponse(statusInfoListeners);
            if (!sendMessage(getCommand(apdu))) {
                throw new ECRException("Can't send the command to the payment terminal.");
            }
            readTimeout = timeout3;
            receiveResponse(response);
            if (response.isAbortMessage() || apdu.startsWith(ControlField.LOGOFF.toString())) {
                return response;
            }
            readTimeout = timeout4;
            while (!response.isCompletionMessage() && !response.isAbortMessage()) {
                receiveResponse(response);
                if (!sendMessage(getCommand(POSITIVE_ACK))) {
                    throw new ECRException("Can't acknowledge the terminal's message.");
                }
            }
            return response;
        } finally {
            reader.shutdownNow();
            closeConnection();
        }
    }

    /**
     * Reads one byte of the terminal within the current timeout (timeout3 for the first answer,
     * timeout4 after it).
     *
     * @throws TimeoutException when no byte comes in time or the terminal closed the connection
     */
    protected byte readByte() throws TimeoutException {
        Future<Integer> next = reader.submit(() -> in.read());
        try {
            int b = next.get(readTimeout, TimeUnit.MILLISECONDS);
            if (b < 0) {
                throw new TimeoutException("Connection closed by the terminal.");
            }
            return (byte) b;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TimeoutException("Interrupted while waiting for the terminal.");
        } catch (ExecutionException e) {
            throw new TimeoutException("Read failed: " + e.getCause().getMessage());
        } catch (TimeoutException e) {
            next.cancel(true);
            throw new TimeoutException("No answer within " + readTimeout + " ms.");
        }
    }
}
