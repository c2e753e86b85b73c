package at.evronix.pos.ecr.smartpos;

/**
 * Told of a contactless card read by SmartPOSClient.
 */
public interface CTLSCardListener {
	/** @param tagId the card's UID as upper-case hex; data its bytes */
	void onCardRead(String tagId, byte[] data);

	/** @param errorMessage the reader's return code as a decimal number; errorDescription its name */
	void onError(String errorMessage, String errorDescription);
}
