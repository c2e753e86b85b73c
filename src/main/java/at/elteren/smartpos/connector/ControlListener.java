package at.elteren.smartpos.connector;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFReturnCode;

/**
 * Receives the device service's replies while a Postman listens on an RF connection.
 */
public interface ControlListener {
	void onReceivedCommand(Command cmd);

	/** The listen window passed without the connection ending. */
	void onTimeout();

	void onError(RFReturnCode error);
}
