package at.evronix.pos.ecr.zvt;

/**
 * Defines the various type of age checks the PT might be asked for.
 * @see #SIXTEEN
 * @see #EIGHTEEN
 * @see #SENIOR
 * @see #NO_AGE_REQ
 */
public enum AgeTags {

	/**
	 * Age >= 16 years
	 */
	SIXTEEN("164"),
	
	/**
	 * Age >= 18 years
	 */
	EIGHTEEN("166"),
	
	/**
	 * Senior age check
	 */
	SENIOR("240"),

	/**
	 * Any age is accepted. No age check will be performed.
	 */
	NO_AGE_REQ("0");
	
	private final int ageDecimal;

	private AgeTags(String ageAsOctal) {
		// The octal text is parsed to decimal, e.g. "164" gives 116, and toString then writes it
		// as "0116".
		this.ageDecimal = Integer.parseInt(ageAsOctal, 8);
	}

	@Override
	public String toString() {
		return "0" + ageDecimal;
	}
		
}
