/*
 * Drives a card-reader and printer service over two separate Postman connections, both set to port
 * 9991. RFOpen connects the RF Postman on a background thread and sends request 0x01. It then
 * listens until a 0x0101 reply, a timeout or an error reaches the OpenListener. RFClose sends 0x06
 * over a short-lived third connection. Each printer call connects postmanPrint if needed, sends
 * one command and reads one reply synchronously. A reply's type is the request code plus 0x0100,
 * and the result is the first byte of its first parameter.
 */
package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ControlListener;
import at.elteren.smartpos.data.PrinterReturnCode;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class SmartPOSController implements Serializable {
	/**
	 * Passed into each CardControl that RFOpen creates.
	 */
	private final Postman postman;
	private final Postman postmanPrint;

	public SmartPOSController() {
		postman = new Postman(new TCP());
		postman.setHostname("localhost");
		postman.setPort("9991");

		postmanPrint = new Postman(new TCP());
		postmanPrint.setHostname("localhost");
		postmanPrint.setPort("9991");
	}

	/**
	 * Only the host differs from the default constructor; both connections still use port 9991.
	 */
	public SmartPOSController(String hostname) {
		postman = new Postman(new TCP());
		postman.setHostname(hostname);
		postman.setPort("9991");

		postmanPrint = new Postman(new TCP());
		postmanPrint.setHostname(hostname);
		postmanPrint.setPort("9991");
	}

	public interface OpenListener {
		/**
		 * cardType is the first byte of reply parameter 1, sign-extended, so 0x80 arrives as -128;
		 * uid is parameter 2 as received.
		 */
		void onDetected(CardControl cardControl, int cardType, byte[] uid);
		void onError(RFReturnCode err);
	}

	/**
	 * While the RF channel is still connected, the previous read is closed first (RFClose); when that
	 * close fails, the listener gets INTERNAL_ERROR. Returns once the request is sent and the reply
	 * is listened for (or the listener told that the connection failed), so a close right after
	 * it finds the connection.
	 * The request carries the timeout as 4 big-endian bytes and the card-type mask as one byte.
	 * The same timeout also serves as the socket timeout and the listen window.
	 */
	public void RFOpen(final int timeout, final byte cardTypes, final OpenListener  listener) {
		if(postman.isConnected() && RFClose() != RFReturnCode.SUCCESS) {
			listener.onError(RFReturnCode.INTERNAL_ERROR);
		} else {
			postman.connect(new ConnectionListener() {
				public void onConnected() {
					Command cmd = new Command((short) 0x01);
					ByteBuffer buf = ByteBuffer.allocate(4);
					buf.putInt(timeout);
					cmd.addParam(buf.array());
					cmd.addParam(new byte[]{cardTypes});
					postman.sendData(cmd.toByteArray());
					postman.startListening(timeout, new ControlListener() {
						public void onReceivedCommand(Command cmd) {
							// Replies of any other type are ignored, and the task keeps listening
							// until its window ends.
							if (cmd.messageType == 0x0101) {
								// Otherwise, any status byte present is reported through getEnum,
								// even a 0x00 status whose card parameters are missing; a reply
								// with no status at all is dropped.
								if (cmd.getParam(0) != null && cmd.getParam(0)[0] == 0x00 && cmd.getParam(1) != null && cmd.getParam(2) != null) {
									int cardType = cmd.getParam(1)[0];
									byte[] uid = cmd.getParam(2);
									CardControl cardControl = new CardControl(postman);
									listener.onDetected(cardControl,cardType,uid);
								} else {
									if (cmd.getParam(0) != null) {
										listener.onError(RFReturnCode.getEnum(cmd.getParam(0)[0]));
									}
								}
							}
						}
						public void onTimeout() {
							listener.onError(RFReturnCode.TIMEOUT);
						}
						public void onError(RFReturnCode error) {
							listener.onError(error);
						}
					});
				}
				public void onUnknownHost(UnknownHostException e) {
					listener.onError(RFReturnCode.CONNECTION_FAILED);
				}
				public void onSocketFail(IOException e) {
					listener.onError(RFReturnCode.CONNECTION_FAILED);
				}
			});
			postman.awaitConnect();
		}
	}

	/**
	 * Reflects the connected flag, which the listen task clears on timeout or error, so this can
	 * turn false without an explicit close.
	 */
	public boolean RFIsConnected() {
		return postman.isConnected();
	}

	/**
	 * Uses its own connection to the configured host, closed once the reply is read. Only a 0x0106
	 * reply with status 0x00 also closes the RF connection. Any other outcome returns INTERNAL_ERROR
	 * and leaves the RF connection open.
	 */
	public RFReturnCode RFClose() {
		// The host is copied from the RF connection, but the port is fixed at 9991.
		Postman control = new Postman(new TCP());
		control.setHostname(postman.getHostname());
		control.setPort("9991");
		// A failed connect is swallowed; readCommand then returns null because this Postman is not
		// connected, and the result is INTERNAL_ERROR.
		control.connect();
		Command cmd = new Command((short) 0x06);
		control.sendData(cmd.toByteArray());
		try {
			cmd = control.readCommand();
			// The control connection is closed before the reply is inspected, whatever the reply
			// holds.
			control.disconnect();
			if(cmd != null && cmd.messageType == 0x0106) {
				if(cmd.getParam(0) != null && cmd.getParam(0)[0] == 0x00) {
					postman.disconnect();
					return RFReturnCode.SUCCESS;
				}
			}
		} catch (IOException e) {
			return RFReturnCode.INTERNAL_ERROR;
		}
		return RFReturnCode.INTERNAL_ERROR;
	}

	/**
	 * Request 0x0011 expects reply 0x0111. The status byte is returned sign-extended, so 0xFF
	 * becomes -1. The connection stays open for later printer calls.
	 */
	public int PrinterOpen() {
		if(!postmanPrint.isConnected()) {
			postmanPrint.connect();
		}
		try {
			Command cmd = new Command((short) 0x0011);
			postmanPrint.sendData(cmd.toByteArray());
			cmd = postmanPrint.readCommand();
			if (cmd != null && cmd.messageType == 0x0111) {
				if (cmd.getParam(0) != null) {
					return cmd.getParam(0)[0];
				}
			}
		} catch (Exception unused) {}
		return PrinterReturnCode.FAILED.value;
	}

	public int PrinterClose() {
		if(!postmanPrint.isConnected()) {
			postmanPrint.connect();
		}
		Command cmd = new Command((short) 0x0012);
		postmanPrint.sendData(cmd.toByteArray());
		try {
			cmd = postmanPrint.readCommand();
			// Closes after any reply, or none, so the next printer call opens a new connection.
			postmanPrint.disconnect();
			if (cmd != null && cmd.messageType == 0x0112) {
				if (cmd.getParam(0) != null) {
					return cmd.getParam(0)[0];
				}
			}
		} catch (Exception unused) {}
		return PrinterReturnCode.FAILED.value;
	}

	public int PrinterFeedLine(int lines) {
		if(!postmanPrint.isConnected()) {
			postmanPrint.connect();
		}
		Command cmd = new Command((short) 0x0015);
		// Only the low 8 bits are sent, so 300 lines becomes 44.
		cmd.addParam(new byte[]{(byte)lines});
		try {
			postmanPrint.sendData(cmd.toByteArray());
			cmd = postmanPrint.readCommand();
			if (cmd != null && cmd.messageType == 0x0115) {
				if (cmd.getParam(0) != null) {
					return cmd.getParam(0)[0];
				}
			}
		} catch (Exception unused) {}
		return PrinterReturnCode.FAILED.value;
	}

	public int PrinterPrint(String text, int codepage) {
		if(!postmanPrint.isConnected()) {
			postmanPrint.connect();
		}
		Command cmd = new Command((short) 0x0014);
		cmd.addParam(new byte[]{(byte)codepage});
		// Encoded with the platform default charset, whatever the codepage, which is likewise cut
		// to one byte.
		cmd.addParam(text.getBytes());
		try {
			postmanPrint.sendData(cmd.toByteArray());
			cmd = postmanPrint.readCommand();
			if (cmd != null && cmd.messageType == 0x0114) {
				if (cmd.getParam(0) != null) {
					return cmd.getParam(0)[0];
				}
			}
		} catch (Exception unused) {}
		return PrinterReturnCode.FAILED.value;
	}

	/**
	 * Request 0x0013 expects reply 0x0113; any failure or exception returns FAILED.value.
	 */
	public int PrinterGetStatus() {
		if(!postmanPrint.isConnected()) {
			postmanPrint.connect();
		}
		Command cmd = new Command((short) 0x0013);
		try {
			postmanPrint.sendData(cmd.toByteArray());
			cmd = postmanPrint.readCommand();
			if (cmd != null && cmd.messageType == 0x0113) {
				if (cmd.getParam(0) != null) {
					return cmd.getParam(0)[0];
				}
			}
		} catch (Exception unused) {}
		return PrinterReturnCode.FAILED.value;
	}
}
