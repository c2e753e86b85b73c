package at.elteren.smartpos.data;

/**
 * Status bytes of the printer's replies (sign-extended: 0xFF is FAILED, -1).
 */
public enum PrinterReturnCode {
	SUCCESS(0),
	NOT_OPEN(1),
	OUT_OF_PAPER(2),
	FAILED(-1);

	public final int value;

	PrinterReturnCode(int value) {
		this.value = value;
	}
}
