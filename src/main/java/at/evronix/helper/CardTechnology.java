package at.evronix.helper;

/**
 * How the card was read; the value is the ZVT card-technology byte (tag 1F12) as hex.
 */
public enum CardTechnology {
    MAGNETIC_STRIPE("00"),
    CHIP("01"),
    NFC("02");

    private final String code;

    CardTechnology(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
