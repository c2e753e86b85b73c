package at.evronix.pos.ecr.zvt;

/**
 * Result of the age verification
 * 
 * Possible values:
 * 0x00 = Minimum age not reached
 * 0x01 = Minimum age reached
 * 0x02 = Card not supported
 * 0x03 = Verification not supported
 */
public enum AgeVerificationAnswer {
	/**
	 * 0x00 = Minimum age not reached
	 */
	MIN_AGE_NOT_REACHED(0,"Minimum age not reached"),
	
	/**
	 * 0x01 = Minimum age reached
	 */	
	MIN_AGE_REACHED(1,"Minimum age reached"),

	/**
	 * 0x02 = Card not supported
	 */	
	CARD_NOT_SUPPORTED(2,"Card not supported"),
	
	/**
	 * 0x03 = Verification not supported
	 */	
	VERIFICATION_NOT_SUPPORTED(3,"Verification not supported");
	
	private final int value;
	private final String description;
	
	private AgeVerificationAnswer(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getDescription() {
		// Example: MIN_AGE_REACHED gives "0x01 - Minimum age reached".
		return String.format("0x%02X - %s", value, description);
	}
	
	/**
	 * Returns null for null or empty input. An optional 0x or 0X prefix is stripped, so "0x02" and
	 * "02" both give CARD_NOT_SUPPORTED.
	 */
	public static AgeVerificationAnswer fromHexValue(String hexValue) {
	
		if (hexValue == null || hexValue.isEmpty())
			return null;
	
		if (hexValue.startsWith("0x") || hexValue.startsWith("0X")) {
			hexValue = hexValue.substring(2);
		}
		int intValue;
		try {
			// Text that is not hex, and a hex value with no matching constant, both throw
			// IllegalArgumentException.
			intValue = Integer.parseInt(hexValue, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid hex value: " + hexValue);
		}
	
		for (AgeVerificationAnswer answer : values()) {
			if (answer.value == intValue) {
				return answer;
			}
		}
		throw new IllegalArgumentException("Unknown value: " + hexValue);
	}
	
	@Override
	public String toString() {
		return String.format("0x%02X", value);
	}
}
