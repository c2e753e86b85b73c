/*
 * Holds one brand's figures of the simulator's end-of-day report as plain fields with getters and
 * setters. Nothing here computes one figure from another, so whoever fills it must keep
 * creditTotal, creditAmount and tipAmount consistent.
 */
package at.evronix.pos.ecr.tecs;

/**
 * One card brand's line of the simulator's end-of-day report: counts and amounts of the credits
 * (purchases) and debits (credit notes) and the tips.
 */
class TecsSimulatorDetailedEOD {
	/**
	 * Null until setCardBrand is called; the counts and amounts start at 0.
	 */
	private String cardBrand;
	private int creditCount;
	private double creditAmount;
	private double tipAmount;
	/**
	 * Stored as given, not summed from creditAmount and tipAmount.
	 */
	private double creditTotal;
	private int debitCount;
	/**
	 * The amount of the debits; it is named debitAmount here but debitTotal in DetailedEODData.
	 */
	private double debitAmount;

	public String getCardBrand() {
		return cardBrand;
	}

	public void setCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
	}

	public int getCreditCount() {
		return creditCount;
	}

	public void setCreditCount(int creditCount) {
		this.creditCount = creditCount;
	}

	public double getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public double getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(double tipAmount) {
		this.tipAmount = tipAmount;
	}

	public double getCreditTotal() {
		return creditTotal;
	}

	public void setCreditTotal(double creditTotal) {
		this.creditTotal = creditTotal;
	}

	public int getDebitCount() {
		return debitCount;
	}

	public void setDebitCount(int debitCount) {
		this.debitCount = debitCount;
	}

	public double getDebitAmount() {
		return debitAmount;
	}

	public void setDebitAmount(double debitAmount) {
		this.debitAmount = debitAmount;
	}
}
