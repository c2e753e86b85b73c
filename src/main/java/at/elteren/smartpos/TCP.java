/*
 * Holds one socket to a configurable host and port and offers it as an iConnection. connect opens
 * a fresh socket, write and read use the streams of the current one, and disconnect closes it.
 * Host, port and read timeout survive reconnects and serialization. The socket and its streams are
 * transient, so they are rebuilt by connect. A null socket means not connected.
 */
package at.elteren.smartpos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP connection, by default to the payment app on localhost:9990.
 */
public class TCP implements iConnection, Serializable {
	private String hostname = "localhost";
	private int port = 9990;
	private int soTimeout = 0;
	private transient Socket socket;
	private transient InputStream in;
	private transient OutputStream out;

	@Override
	public synchronized void connect() throws IOException {
		// Dropping any earlier socket first means a repeated connect never leaves two open.
		disconnect();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(hostname, port));
			s.setSoTimeout(soTimeout);
		} catch (IOException e) {
			// A socket that failed to connect or to take the timeout is closed before rethrowing,
			// so nothing half-open stays behind.
			s.close();
			throw e;
		}
		socket = s;
		in = s.getInputStream();
		out = s.getOutputStream();
	}

	@Override
	public synchronized void disconnect() throws IOException {
		Socket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}

	@Override
	public synchronized void setSoTimeout(int timeout) {
		soTimeout = timeout;
		if (socket != null) {
			try {
				socket.setSoTimeout(timeout);
			} catch (SocketException e) {
				// a closed socket: the next connect takes the value
			}
		}
	}

	@Override
	public boolean write(byte[] data) {
		OutputStream o;
		synchronized (this) {
			if (socket == null) return false;
			o = out;
		}
		// The stream is taken under the lock but used outside it, so a blocking write does not
		// hold up disconnect or read.
		try {
			o.write(data);
			o.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int read(byte[] buf) throws IOException {
		InputStream i;
		synchronized (this) {
			if (socket == null) throw new SocketException("not connected");
			i = in;
		}
		return i.read(buf);
	}

	@Override
	public String getHostname() {
		return hostname;
	}

	@Override
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}
}
