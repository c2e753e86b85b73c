package at.elteren.smartpos.data;

/**
 * Return codes of the RF card reader: the status byte of the device's replies, and the codes the
 * client gives where no reply came.
 */
public enum RFReturnCode {
	SUCCESS((byte) 0x00),
	TIMEOUT((byte) 0x01),
	NO_CARD((byte) 0x02),
	AUTHENTICATION_FAILED((byte) 0x03),
	NOT_AUTHENTICATED((byte) 0x04),
	INVALID_PARAMETER((byte) 0x05),
	CONNECTION_FAILED((byte) 0xFD),
	DISCONNECTED((byte) 0xFE),
	INTERNAL_ERROR((byte) 0xFF);

	public final byte value;

	RFReturnCode(byte value) {
		this.value = value;
	}

	/** The code of a status byte; an unknown byte gives INTERNAL_ERROR. */
	public static RFReturnCode getEnum(byte value) {
		for (RFReturnCode c : values()) {
			if (c.value == value) return c;
		}
		return INTERNAL_ERROR;
	}
}
