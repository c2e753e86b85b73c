package at.elteren.smartpos.data;

/**
 * Which key of a MIFARE Classic sector authenticates: key A or key B.
 */
public enum RFKeyMode {
	KEY_A((byte) 0x60),
	KEY_B((byte) 0x61);

	public final byte value;

	RFKeyMode(byte value) {
		this.value = value;
	}
}
