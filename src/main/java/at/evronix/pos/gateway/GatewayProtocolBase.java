package at.evronix.pos.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * One terminal protocol served on one client connection of the gateway. The gateway hands the
 * accepted socket in with {@link #setClientSocket(Socket)} and then calls {@link #processInput()}
 * for each request until the socket is closed.
 */
public abstract class GatewayProtocolBase {

    private Socket clientSocket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Answers one request.
     *
     * @param input the request as read from the stream
     * @return the answer to write back, or null when the protocol has written its answer itself
     */
    public abstract String processInput(String input);

    public abstract ProtocolType getProtocolType();

    /**
     * Reads one request from the input stream, answers it and writes the answer. FIXED_LENGTH
     * reads exactly {@link #getLengthField()} characters; at the end of the stream nothing is
     * answered and the client socket is closed.
     */
    public void processInput() {
        if (getProtocolType() != ProtocolType.FIXED_LENGTH) {
            throw new UnsupportedOperationException(getProtocolType() + " protocols read their own requests");
        }
        try {
            byte[] request = new byte[getLengthField()];
            int read = 0;
            while (read < request.length) {
                int n = inputStream.read(request, read, request.length - read);
                if (n < 0) {
                    closeClientSocket();
                    return;
                }
                read += n;
            }
            String answer = processInput(new String(request, Charset.defaultCharset()));
            if (answer != null) {
                outputStream.write(answer.getBytes(Charset.defaultCharset()));
                outputStream.flush();
            }
        } catch (IOException e) {
            closeClientSocket();
        }
    }

    /**
     * @return the number of characters of one request of a FIXED_LENGTH protocol
     */
    public int getLengthField() {
        return 0;
    }

    public void setInputStream(InputStream in) {
        this.inputStream = in;
    }

    public void setOutputStream(OutputStream out) {
        this.outputStream = out;
    }

    /**
     * Serves the given connection: its streams become the protocol's input and output.
     */
    public void setClientSocket(Socket socket) throws IOException {
        this.clientSocket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        setInputStream(inputStream);
        setOutputStream(outputStream);
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    private void closeClientSocket() {
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
