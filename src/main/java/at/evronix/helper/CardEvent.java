package at.evronix.helper;

import java.util.EventObject;

/**
 * A card was inserted or presented at the terminal; the source is the client that saw it.
 */
public class CardEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public CardEvent(Object source) {
        super(source);
    }
}
