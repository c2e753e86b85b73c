package at.elteren.smartpos.connector;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Told how a connect attempt ended.
 */
public interface ConnectionListener {
	void onConnected();

	void onUnknownHost(UnknownHostException e);

	void onSocketFail(IOException e);
}
