package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Transport that sends and receives ZVT messages over TCP to a single host and port. Each received
 * message is read as a 2-byte command, a 1- or 3-byte length, and then that many data bytes.
 */
class TcpIPTransportLayer extends TransportLayer {
	private Socket connection = null;
	private String host;
	private int port;

	/**
	 * Protected Constructor.
	 * 
	 * @param statusInfoListeners
	 *      List of StatusInfoListeners to be informed about Intermediate StatusInfo Messages from PT.
	 */
	protected TcpIPTransportLayer(List<IntermediateStatusInformationListener> statusInfoListeners,
                                  String registeredHost, int registeredPort, int timeout3,
                                  int timeout4, int delayBetweenCommands) {
		super(statusInfoListeners, timeout3, timeout4, delayBetweenCommands);

		this.host = registeredHost;
		this.port = registeredPort;
	}

	/**
	 * Protected Constructor using the default timeouts.
	 * 
	 * @param statusInfoListeners
	 *            List of StatusInfoListeners to be informed about Intermediate
	 *            StatusInfo Messages from PT.
	 */
	protected TcpIPTransportLayer(List<IntermediateStatusInformationListener> statusInfoListeners,
								  String registeredHost, int registeredPort) {
		// The defaults are passed to the superclass in this order: timeout3 5000, timeout4 180000,
		// no delay between commands.
		this(statusInfoListeners, registeredHost, registeredPort, 5000, 180000, 0);
	}

	@Override
	protected boolean initConnection() {
		// False is also returned when a connection already exists, so false does not always mean
		// the connect failed.
		if (connectionEstablished) {
			log.debug("Already connected.");
			return false;
		}
		log.debug("Open Connection to " + host + ":" + port);

		try {
			connection = new Socket();
			connection.connect(new InetSocketAddress(host, port),
					super.getTimeout4());
			log.debug("Host connected.");

			in = new BufferedInputStream(connection.getInputStream());
			out = new BufferedOutputStream(connection.getOutputStream());

			// The flag is set only after both streams exist, because closeConnection closes them
			// whenever the flag is true.
			connectionEstablished = true;
			return true;

		} catch (UnknownHostException uhe) {
			log.error(uhe.getMessage());
			return false;
		} catch (IOException ioe) {
			log.error(ioe.getMessage());
			return false;
		} catch (Exception e) {
			log.error(e.getMessage());
			return false;
		}
	}

	@Override
	protected void closeConnection() {
		if (connectionEstablished) {
			try {
				in.close();
				out.close();
				connection.close();
				// The flag is cleared on both the success and the IOException path, so the next
				// initConnection always opens a new socket.
				connectionEstablished = false;
			} catch (IOException e) {
				log.warn(e.getMessage());
				connectionEstablished = false;
			}
		}
	}

	@Override
	protected boolean sendMessage(String messageApdu) {
		log.debug("[SEND - HEX] >> " + messageApdu);

		try {
			// messageApdu is hex text and is converted to raw bytes here. The flush is needed
			// because out is buffered.
			out.write(Helper.hexStringToByteArray(messageApdu));
			out.flush();

			return true;
		} catch (IOException e) {
			log.warn(e.getMessage());

			return false;
		}
	}

	@Override
	protected ZVTResponse receiveResponse(ZVTResponse response) throws ECRException {

        List<Byte> byteList = new ArrayList<Byte>();
		byte[] responseApdu;
		int lengthOfData = 0;

		try {
			// Read 2 byte command
			byteList.add(readByte());
			byteList.add(readByte());

			// Read 1 or 3 byte length
			byte b = readByte();
			byteList.add(b);

			// A length byte of 0xFF means the next two bytes hold the length, low byte first.
			// Example: FF 10 02 gives 2 * 256 + 16 = 528.
			if (Helper.getUnsignedByte(b) == 0xff) {
				// length is given with 3 byte length = n * 256 + m (b ist m)
				b = readByte();
				byte n = readByte();
				byteList.add(b);
				byteList.add(n);

				lengthOfData = Helper.getUnsignedByte(n) * 256 + Helper.getUnsignedByte(b);
			} else {
				// length is given with 1 byte
				lengthOfData = Helper.getUnsignedByte(b);
			}

			// Read x bytes for command
			for (int i = 0; i < lengthOfData; i++) {
				b = readByte();
				byteList.add(b);
			}
		} catch (TimeoutException e) {
			// A read timeout reaches callers as an ECRException, not as a TimeoutException.
			throw new ECRException("Timeout: " + e.getMessage());
		}

		responseApdu = new byte[byteList.size()];

		// transfer bytes from byteList to byteArray
		int i=0;
        for (Byte aByte : byteList) {
            responseApdu[i++] = aByte;
        }

		log.debug("[RECV - HEX] << " + Helper.byteArrayToHex(responseApdu));

		// The header bytes are kept in the array, so parse receives the complete message,
		// including command and length.
		return response.parse(responseApdu);
	}

	@Override
	protected String getCommand(String hexCmd) {
		return hexCmd;
	}
}
