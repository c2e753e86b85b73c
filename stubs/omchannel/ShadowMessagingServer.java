// Stand-in for the native library omchannel: the native half of MessagingServer, a TCP listener
// on the address and port the caller names (port 0: any free port, see getLocalPort).
package omchannel;

import com.norsarel.orderman.communicationservices.MessagingServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@Implements(MessagingServer.class)
public class ShadowMessagingServer extends ShadowMessagingBase {
    private volatile ServerSocket serverSocket;

    @Implementation
    protected void listen(String address, int port) throws IOException {
        checkOpen();
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(address));
        serverSocket = socket;
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Link.accept(this, socket.accept());
                }
            } catch (IOException e) {
                // the listener is closed
            }
        }, "omchannel-listen-" + localId);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port listen() bound, or -1 before listen(). */
    public int getLocalPort() {
        ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    @Override
    void onDestroy() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }
}
