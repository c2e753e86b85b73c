package at.elteren.smartpos.exception;

/**
 * A transaction field that is missing or longer than the message layout allows.
 */
public class TransactionFieldException extends Exception {
	/** A mandatory field is missing or empty. */
	public TransactionFieldException(String field) {
		super("Field " + field + " is mandatory");
	}

	/** A field is longer than its width. */
	public TransactionFieldException(String field, int length, int maxLength) {
		super("Field " + field + " has " + length + " characters, at most " + maxLength + " allowed");
	}
}
