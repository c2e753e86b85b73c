// Shared plumbing of the TCP stand-ins of devices and terminals in stubs/standin (not a stand-in of
// its own): a server on 127.0.0.1 that serves each accepted connection on a thread of its own.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LoopbackServer implements Closeable {

    private final String name;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    protected volatile boolean running = true;
    private Thread acceptor;

    /**
     * @param name what the server stands in for, for the printed lines
     * @param port the port to listen on, 0 for a free one
     */
    protected LoopbackServer(String name, int port) throws IOException {
        this.name = name;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts accepting connections and prints the port; called at the end of a constructor. */
    protected final void start() {
        acceptor = new Thread(this::accept, name + " stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println(name + " stand-in listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Answers one connection until it ends; the connection is closed afterwards. */
    protected abstract void serve(Socket client) throws IOException;

    private void accept() {
        while (running) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread t = new Thread(() -> handle(client), name + " connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) System.out.println(name + " stand-in: " + e.getMessage());
            }
        }
    }

    private void handle(Socket client) {
        try {
            serve(client);
        } catch (IOException e) {
            if (running) System.out.println(name + " stand-in: " + e.getMessage());
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    /**
     * Returns once the acceptor has ended: a socket closed while a thread waits in accept keeps
     * listening until that wait returns, so a connect right after the close could still be taken.
     */
    @Override
    public void close() {
        running = false;
        closeQuietly(server);
        for (Socket client : clients) closeQuietly(client);
        try {
            if (acceptor != null && acceptor != Thread.currentThread()) acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
