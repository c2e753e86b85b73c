package standin.terminal;

import at.evronix.pos.gateway.GatewayProtocolBase;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Stands in for the network port of a payment terminal: a TCP server on 127.0.0.1 that hands each
 * accepted connection to a new instance of the library's own terminal simulator (e.g.
 * ZVTClientSimulator, TecsClientSimulator) and lets it answer request after request until the
 * client closes the connection. The port comes from a setting; 0 takes a free port. The port in
 * use is printed.
 */
public final class TerminalServer implements Closeable {

    private final String name;
    private final Supplier<? extends GatewayProtocolBase> simulators;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    /**
     * @param name what the server stands in for, for the printed line
     * @param port the port to listen on, 0 for a free one
     * @param simulators makes the simulator for each connection
     */
    public TerminalServer(String name, int port, Supplier<? extends GatewayProtocolBase> simulators)
            throws IOException {
        this.name = name;
        this.simulators = simulators;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, name + " stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println(name + " stand-in listening on 127.0.0.1:" + getPort());
    }

    /**
     * The port a settings file on the class path (else in the working directory) gives.
     */
    public static int portSetting(String resource, String key) throws IOException {
        Properties p = new Properties();
        InputStream found = TerminalServer.class.getClassLoader().getResourceAsStream(resource);
        try (InputStream in = found != null || !new File(resource).isFile() ? found : new FileInputStream(resource)) {
            if (in == null) {
                throw new IOException(resource + " not found on the class path");
            }
            p.load(in);
        }
        return Integer.parseInt(p.getProperty(key).trim());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        // the simulator for the next connection is made ahead, so its settings are loaded before
        // the first client comes
        GatewayProtocolBase next = simulators.get();
        while (running) {
            try {
                Socket client = server.accept();
                GatewayProtocolBase simulator = next;
                next = simulators.get();
                clients.add(client);
                Thread t = new Thread(() -> serve(client, simulator), name + " connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.out.println(name + " stand-in: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket client, GatewayProtocolBase simulator) {
        try {
            simulator.setClientSocket(client);
            while (running && !client.isClosed()) {
                simulator.processInput();
            }
        } catch (IOException e) {
            System.out.println(name + " stand-in: " + e.getMessage());
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    @Override
    public void close() {
        running = false;
        closeQuietly(server);
        for (Socket client : clients) {
            closeQuietly(client);
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
