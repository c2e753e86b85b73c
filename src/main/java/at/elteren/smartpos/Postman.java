/*
 * Carries length-prefixed command frames over one iConnection and records whether that connection
 * is usable in the volatile connected flag. Connecting runs either inline or on a ConnectTask
 * thread that reports to a ConnectionListener. After that, a caller either reads single replies
 * with readCommand or starts one listen task, which reads frames in a loop on its own thread and
 * passes them to a listener. Control frames carry a 4-byte big-endian body length, and ECR frames
 * carry a 4-digit ASCII length. disconnect stops the listen task, closes the connection and joins
 * the listen thread.
 */
package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ControlListener;
import at.elteren.smartpos.connector.MessageBuilder;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.ConnectionType;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

class Postman implements Serializable {
	private final iConnection connection;
	/**
	 * Threads and the task are transient, so a deserialized instance has none running until
	 * connect or startListening creates them.
	 */
	private transient Thread ConnectThread;
	private transient Thread ListenThread;
	private transient ListenTask listenTask;
	/**
	 * These two values are only stored here; getHostname and getPort read them back from the
	 * connection.
	 */
	private String hostname = "localhost";
	private String port = "9990";

	/**
	 * Volatile because the connect, listen and send threads write it while callers read it through
	 * isConnected.
	 */
	private volatile boolean connected = false;

	public Postman (iConnection connection) {
		this.connection = connection;
	}

	/**
	 * If a previous connect thread is still alive, disconnect closes its connection first. Should
	 * that close fail, the listener hears onSocketFail and a new attempt still starts. This method
	 * returns at once; awaitConnect waits for the outcome.
	 */
	public void connect(ConnectionListener listener) {
		if (ConnectThread != null && ConnectThread.isAlive()) {
			try {
				disconnect();
			} catch (IOException e) {
				listener.onSocketFail(e);
			}
		}
		ConnectThread = new Thread(new ConnectTask(listener));
		ConnectThread.setName("ConnectTask");
		ConnectThread.start();
	}

	/**
	 * The listen task is stopped before the socket closes, so its loop exits at its next check of
	 * the alive flag. Called from another thread than the listen thread, it returns once that
	 * thread has ended, so a connection made afterwards is never touched by the old listener.
	 */
	public void disconnect() throws IOException {
		if (connection != null) {
			if(listenTask!=null) listenTask.terminate();
			connection.disconnect();
			connected = false;
			await(ListenThread);
		}
	}

	/** Returns once the connect thread started last has ended, its listener told. */
	public void awaitConnect() {
		await(ConnectThread);
	}

	/** Waits for a background thread to end, unless called on that thread itself. */
	private static void await(Thread thread) {
		// Skipping the current thread lets a listen task call disconnect on itself, where joining
		// its own thread would never return.
		if (thread == null || thread == Thread.currentThread()) return;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Blocking variant without a listener: an IOException only leaves connected false, so callers
	 * check isConnected afterwards.
	 */
	public void connect() {
		try {
			connection.connect();
			connected = true;
		} catch (IOException e) {
			connected = false;
			return;
		}
	}

	public void setSoTimeout(int timeout) throws SocketException {
		connection.setSoTimeout(timeout);
	}

	public String getHostname() {
		return connection.getHostname();
	}

	public String getPort() {
		return String.valueOf(connection.getPort());
	}

	/**
	 * Writes on a new thread and returns at once; connected becomes whatever write returns. The
	 * string is encoded with the platform default charset.
	 */
	public void sendMessage(String msg) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if(connection!=null) connected = connection.write(msg.getBytes());
			}
		});
		thread.start();
	}

	/**
	 * Writes on the caller's thread and ignores write's result, so connected is not updated here.
	 */
	public void sendData(byte[] buf) {
		if(connection!=null) {
			connection.write(buf);
		}
	}

	/**
	 * Reads chunks of at most 4096 bytes until size bytes have arrived, so size 10000 takes reads
	 * of up to 4096, 4096 and 1808. A read of 0 stops early and returns the bytes read so far. End
	 * of stream returns null and drops any partial body.
	 */
	private byte[] readBody(int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid message size: " + size);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while (body.size() < size) {
			byte[] chunk = new byte[Math.min(size - body.size(), 4096)];
			int n = connection.read(chunk);
			if (n < 0) return null;
			if (n == 0) break;
			body.write(chunk, 0, n);
		}
		return body.toByteArray();
	}

	/**
	 * Fills buf as readBody does, so a length prefix split over several segments is read whole.
	 * Returns the count read, or -1 at end of stream.
	 */
	private int readFully(byte[] buf) throws IOException {
		byte[] read = readBody(buf.length);
		if (read == null) return -1;
		System.arraycopy(read, 0, buf, 0, read.length);
		return read.length;
	}

	/**
	 * Reads one control frame: a prefix of 00 00 00 05 gives size 5, and the Command is built from
	 * all 9 bytes, prefix included. Returns null when not connected, at end of stream, on an empty
	 * body, or on any exception, which is swallowed.
	 */
	public Command readCommand() {
		byte[] sizeArray = new byte[4];
		Command cmd = null;
		if(connection!=null) {
			try {
				if (isConnected()) {
					if(readFully(sizeArray)>0) {
						byte[] buf;
						int size;
						size = ByteBuffer.wrap(sizeArray).getInt();
						buf = readBody(size);
						if(buf != null && buf.length > 0) {
							byte[] withSize = new byte[buf.length + 4];
							System.arraycopy(sizeArray, 0, withSize, 0, 4);
							System.arraycopy(buf, 0, withSize, 4, buf.length);
							cmd = new Command(withSize);
						}
					}
				}
			} catch (Exception unused) {
			}
		}
		return cmd;
	}

	/**
	 * Replaces listenTask and ListenThread without stopping a running task, so disconnect reaches
	 * only the latest one.
	 */
	public void startListening(ResponseListener listener) {
		listenTask = new ECRListenTask(listener);
		ListenThread = new Thread((Runnable) listenTask);
		ListenThread.setName("ECR-ListenThread");
		ListenThread.start();
	}

	/**
	 * The timeout is set on the connection and is also kept as the elapsed-time limit the loop
	 * checks.
	 */
	public void startListening(int timeout, ControlListener listener) {
		connection.setSoTimeout(timeout);
		listenTask = new ControlListenTask(timeout, listener);
		ListenThread = new Thread((Runnable) listenTask);
		ListenThread.setName("Control-ListenThread");
		ListenThread.start();
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
		connection.setHostname(hostname);
	}

	public void setPort(String port) {
		this.port = port;
		connection.setPort(Integer.parseInt(port));
	}

	public boolean isConnected() {
		if (connection == null) return false;
		return connected;
	}

	public ConnectionType getType() {
		return ConnectionType.TCP;
	}

	/**
	 * Lets disconnect stop either kind of listen task through the single listenTask field.
	 */
	interface ListenTask {
		void terminate();
	}

	private class ControlListenTask implements Runnable, ListenTask {
		private volatile boolean alive = true;
		private final ControlListener listener;
		private final int timeout;

		public ControlListenTask(int timeout, ControlListener listener) {
			this.listener = listener;
			this.timeout = timeout;
		}
		public void terminate() {
			alive = false;
		}
		public void run() {
			int b;
			byte[] buf;
			int size;
			byte[] sizeArray = new byte[4];
			// The window starts when the thread runs. now is refreshed only after a read returns,
			// so this check cannot end a read that is still blocked.
			Long starttime = System.currentTimeMillis();
			long now = 0;
			alive = true;

			while (alive) {
				if (connection == null) {
					terminate();
					continue;
				}

				try {
					// With a timeout of 5000, a frame arriving at 6000 ms is still delivered, and
					// the next pass reports onTimeout. A timeout of 0 or less reports onTimeout on
					// the first pass.
					if (isConnected() && now < timeout) {
						if ((b = readFully(sizeArray)) > 0) {
							size = ByteBuffer.wrap(sizeArray).getInt();
							buf = readBody(size);
							b = (buf == null) ? -1 : buf.length;
							if (b > 0) {
								byte[] withSize = new byte[b + 4];
								System.arraycopy(sizeArray, 0, withSize, 0, 4);
								System.arraycopy(buf, 0, withSize, 4, b);
								listener.onReceivedCommand(new Command(withSize));
							}
						}
						// b stays 0 for an empty body or a short prefix, so nothing is delivered
						// and the loop reads again.
						if (b < 0) {
							terminate();
							listener.onError(RFReturnCode.DISCONNECTED);
							disconnect();
						}
						now = (System.currentTimeMillis() - starttime);
					} else {
						terminate();
						listener.onTimeout();
						disconnect();
					}
				} catch (SocketTimeoutException unused) {
					terminate();
					connected = false;
					listener.onTimeout();
				} catch (Exception unused) {
					terminate();
					connected = false;
					listener.onError(RFReturnCode.DISCONNECTED);
				}
			}
		}
	}

	private class ECRListenTask implements	Runnable, ListenTask {
		private volatile boolean alive = true;
		private final ResponseListener listener;

		public ECRListenTask(ResponseListener listener) {
			this.listener = listener;
		}

		public void terminate() {
			alive = false;
		}

		public void run() {
			int size;
			int b;
			byte[] sizeBuf = new byte[4];
			alive = true;
		        while (alive) {
				// Busyworking check connection status
				if(connection!=null) {
					try {
						if(!isConnected()) {
							alive = false;
							continue;
						}
						if ((b = readFully(sizeBuf)) > 0) {
							// This stream uses a 4-digit ASCII decimal prefix instead that counts
							// itself, so "0042" means a 38-byte body. A non-digit raises
							// NumberFormatException and ends in onReadFailed.
							size = Integer.parseInt(new String(sizeBuf)) - 4;
							// "0004" gives size 0 and an empty body, so nothing is delivered.
							// "0003" gives -1, readBody throws IOException, and the listener gets
							// onDisconnected.
							byte[] buf = readBody(size);
							b = (buf == null) ? -1 : buf.length;
							if(b > 0) {
								byte[] withSize = new byte[b + 4];
								System.arraycopy(sizeBuf, 0, withSize, 0, 4);
								System.arraycopy(buf, 0, withSize, 4, b);
								listener.onResponseReceived(MessageBuilder.readMessage(new String(withSize)));
							}
						}

						// The connection is closed before onReadFailed runs, so the listener
						// already sees connected as false.
						if (b < 0) {
							terminate();
							connected = false;
							disconnect();
							listener.onReadFailed();
						}
					} catch (IOException e) {
						terminate();
						connected = false;
						listener.onDisconnected();
					} catch (NumberFormatException e) {
						// A bad prefix ends the task but leaves the connection open and connected
						// set.
						terminate();
						listener.onReadFailed();
					}
				} else {
					terminate();
					connected=false;
				}
		        }
		}
	}

	private class ConnectTask implements Runnable {
		private final ConnectionListener listener;

		public ConnectTask(ConnectionListener listener) {
			this.listener = listener;
		}

		public void run() {
			try {
				connection.connect();
				connected = true;
				if(isConnected()) listener.onConnected();
			} catch(UnknownHostException e) {
				connected = false;
				listener.onUnknownHost(e);
			} catch(IOException e) {
				connected = false;
				listener.onSocketFail(e);
			}
		}
	}

}
