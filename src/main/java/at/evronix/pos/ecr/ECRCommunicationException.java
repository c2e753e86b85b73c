package at.evronix.pos.ecr;

/**
 * The connection to the terminal failed or was lost during a command; the transaction may need a
 * cleanup on the terminal side.
 */
public class ECRCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECRCommunicationException(Throwable cause) {
        super(cause);
    }
}
