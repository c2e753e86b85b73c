package at.elteren.smartpos.connector;

import at.elteren.smartpos.data.Response;

/**
 * Receives the payment app's messages while a PaymentService listens.
 */
public interface ResponseListener {
	void onResponseReceived(Response response);

	/** The connection ended or a message's length could not be read; listening stops. */
	void onReadFailed();

	/** Reading failed on the connection; listening stops. */
	void onDisconnected();
}
