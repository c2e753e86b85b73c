package at.evronix.helper;

/**
 * How the cardholder was verified; the value is the ZVT cardholder-authentication byte (tag 1F10)
 * as hex.
 */
public enum CardholderAuthentication {
    NO_CARDHOLDER_AUTHENTICATION("00", "No CVM"),
    SIGNATURE("01", "Signature"),
    ONLINE_PIN("02", "PIN verified online"),
    OFFLINE_ENCRYPTED_PIN("03", "PIN verified offline"),
    OFFLINE_PIN("04", "PIN verified offline");

    private final String code;
    private final String text;

    CardholderAuthentication(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCardHolderAuthenticationText() {
        return text;
    }

    @Override
    public String toString() {
        return code;
    }
}
