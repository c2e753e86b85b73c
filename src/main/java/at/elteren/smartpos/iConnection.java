package at.elteren.smartpos;

import java.io.IOException;

/**
 * The link a Postman frames its messages on.
 */
public interface iConnection {
	/** Opens the link to the configured host and port, dropping an earlier one. */
	void connect() throws IOException;

	void disconnect() throws IOException;

	/** Bounds each blocking read, in milliseconds (0: no bound); kept for the next connect too. */
	void setSoTimeout(int timeout);

	/** Returns false where the bytes could not be written. */
	boolean write(byte[] data);

	/** Reads what is there, up to buf.length bytes; -1 at the end of the stream. */
	int read(byte[] buf) throws IOException;

	String getHostname();

	void setHostname(String hostname);

	int getPort();

	void setPort(int port);
}
