package at.evronix.pos.ecr;

/**
 * A command could not be carried out: invalid input, a terminal that answers with an error frame
 * or a timeout while waiting for the terminal.
 */
public class ECRException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECRException(String message) {
        super(message);
    }

    public ECRException(Throwable cause) {
        super(cause);
    }
}
