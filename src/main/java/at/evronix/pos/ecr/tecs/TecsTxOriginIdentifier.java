package at.evronix.pos.ecr.tecs;

/**
 * How a TECS transaction comes about, sent as one character of the request: the card at the
 * terminal, mail or telephone order (no card present), the capture of a pre-authorisation, the
 * pre-authorisation itself, or an account verification (a purchase of 0).
 */
enum TecsTxOriginIdentifier {
	FACE2FACE("0"),
	MOTO("1"),
	CAPTURE("2"),
	PRE_AUTHORIZATION("3"),
	AVT("4");

	private final String code;

	TecsTxOriginIdentifier(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns null for an unknown code.
	 */
	public static TecsTxOriginIdentifier get(String code) {
		for (TecsTxOriginIdentifier e : values()) {
			if (e.code.equals(code))
				return e;
		}
		return null;
	}
}
