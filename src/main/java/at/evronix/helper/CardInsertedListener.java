package at.evronix.helper;

/**
 * Informed when the terminal reports that a card was inserted or presented.
 */
public interface CardInsertedListener extends StatusInformationListener {

    void onCardInserted(CardEvent evt);
}
