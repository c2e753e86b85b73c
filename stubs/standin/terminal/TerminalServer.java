package standin.terminal;

import at.evronix.pos.gateway.GatewayProtocolBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.function.Supplier;

import standin.LoopbackServer;

/**
 * Stands in for the network port of a payment terminal: a TCP server on 127.0.0.1 that hands each
 * accepted connection to a new instance of the library's own terminal simulator (e.g.
 * ZVTClientSimulator, TecsClientSimulator) and lets it answer request after request until the
 * client closes the connection. The port comes from a setting; 0 takes a free port. The port in
 * use is printed.
 */
public final class TerminalServer extends LoopbackServer {

    private final Supplier<? extends GatewayProtocolBase> simulators;
    /** The simulator for the next connection, made ahead so its settings load before the first client. */
    private GatewayProtocolBase next;

    /**
     * @param name what the server stands in for, for the printed line
     * @param port the port to listen on, 0 for a free one
     * @param simulators makes the simulator for each connection
     */
    public TerminalServer(String name, int port, Supplier<? extends GatewayProtocolBase> simulators)
            throws IOException {
        super(name, port);
        this.simulators = simulators;
        next = simulators.get();
        start();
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

    private synchronized GatewayProtocolBase takeSimulator() {
        GatewayProtocolBase simulator = next;
        next = simulators.get();
        return simulator;
    }

    @Override
    protected void serve(Socket client) throws IOException {
        GatewayProtocolBase simulator = takeSimulator();
        simulator.setClientSocket(client);
        while (running && !client.isClosed()) {
            simulator.processInput();
        }
    }
}
