/*
 * Pairs a class byte with an instruction byte for each command or response. Their hex form starts
 * each APDU that ApplicationLayer builds.
 */
package at.evronix.pos.ecr.zvt;

enum ControlField {
	REGISTRATION(0x06, 0x00),
	AUTHORIZATION(0x06, 0x01),
	LOGOFF(0x06, 0x02),
	COMPLETION(0x06, 0x0F),
	REVERSAL(0x06, 0x30),
	PRINT_TEXTBLOCK(0x06, 0xD3),
	ABORT(0x06, 0xB0),
	ABORT_MESSAGE(0x06, 0x1E),
	INTERMEDIATE_STATUS(0x04, 0xFF),
	STATUS_INFORMATION(0x04, 0x0F),
	STATUS_ENQUIRY(0x05, 0x01),
	END_OF_DAY(0x06, 0x50),
	TURNOVER_TOTALS(0x06, 0x10),
	REFUND(0x06, 0x31),
	DIAGNOSIS(0x06, 0x70),
	REPEAT_RECEIPT(0x06, 0x20),
	PRE_AUTHORISATION(0x06, 0x22),
	BOOK_TOTAL(0x06, 0x24),
	PRE_AUTHORISATION_REVERSAL(0x06, 0x25),
	NEGATIVE_COMPLETION (0x84, 0xFF),
	/**
	 * Holds the same bytes as ABORT_MESSAGE, so both give "061E" and the string alone cannot tell
	 * them apart.
	 */
	ERROR_MESSAGE(0x06, 0x1E), 
	ACCOUNT_BALANCE_REQUEST(0x06, 0x03); 

	protected final int CLASS;
	protected final int INSTR;

	ControlField(int value, int action) {
		this.CLASS = value;
		this.INSTR = action;
	}

	@Override
	public String toString() {
		// Gives both bytes as four hex digits, e.g. AUTHORIZATION (0x06, 0x01) becomes "0601".
		return String.format("%02X%02X", this.CLASS, this.INSTR);
	}
}
