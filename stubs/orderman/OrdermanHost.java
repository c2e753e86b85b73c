// Stand-in for the Orderman host, the order server the till's messaging client connects to: a
// MessagingServer under the host id and on the address and port it is given (port 0: any free
// port, see port()). It keeps the ids of the clients whose sessions it accepted and answers each
// message by sending its bytes back on the same session.
package orderman;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.MessagingServer;

import org.robolectric.shadow.api.Shadow;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import omchannel.ShadowMessagingServer;

public final class OrdermanHost implements Closeable {
    /** The remote ids of the sessions accepted, oldest first. */
    public final List<String> clients = new CopyOnWriteArrayList<>();
    private final MessagingServer server;

    public OrdermanHost(String hostId, String address, int port) {
        try {
            server = new MessagingServer(hostId, new MessagingServer.Listener() {
                @Override
                public void onNewSession(CommSession session) {
                    session.setMessageListener(message -> {
                        try {
                            session.send(message.getData());
                        } catch (IOException e) {
                            // the link is lost: nobody to answer
                        }
                    });
                    clients.add(session.getRemoteID());
                    System.out.println("Orderman host: session of " + session.getRemoteID());
                }
            });
            server.listen(address, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return ((ShadowMessagingServer) Shadow.extract(server)).getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
