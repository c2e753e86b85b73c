/*
 * Lists the simulated cards and the data a terminal simulator reports for each: number, expiry,
 * brand, ZVT card type, EMV application, reading technology, cardholder verification and a credit
 * flag. Callers pick a card by name, at random, or by its card reference. The reference is derived
 * from the number and the constant's position. The order of the constants therefore matters to
 * both the random pick and the references.
 */
package at.evronix.helper;

import java.util.Random;

/**
 * The cards the terminal simulators read: card number (BCD hex), expiry (YYMM), brand, ZVT card
 * type, EMV application, how the card is read and how the cardholder is verified.
 */
public enum TestCards {
    /**
     * Order is significant. Ordinals enter each card reference, so inserting a constant changes
     * the references of every card after it. SVK_CARD must stay last for getRandomTestCard to
     * leave it out.
     */
    CREDIT_CARD("4012888888881881", "2912", "VISA", "0A", "A0000000031010", "VISA CREDIT", CardTechnology.CHIP, CardholderAuthentication.OFFLINE_PIN, true),
    MASTERCARD("5555555555554444", "2911", "MASTERCARD", "06", "A0000000041010", "MASTERCARD", CardTechnology.NFC, CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION, true),
    VISA("4111111111111111", "2910", "VISA", "0A", "A0000000031010", "VISA", CardTechnology.NFC, CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION, true),
    SIGNATURE_CREDIT_CARD("3530111333300000", "2909", "JCB", "0E", "A0000000651010", "JCB CREDIT", CardTechnology.CHIP, CardholderAuthentication.SIGNATURE, true),
    DEBIT_CARD("4000056655665556", "2908", "V PAY", "0D", "A0000000032020", "V PAY", CardTechnology.CHIP, CardholderAuthentication.ONLINE_PIN, false),
    MAESTRO("6759649826438453", "2907", "MAESTRO", "2E", "A0000000043060", "MAESTRO", CardTechnology.CHIP, CardholderAuthentication.ONLINE_PIN, false),
    MASTERCARD_DEBIT("5200828282828210", "2906", "DEBIT MASTERCARD", "06", "A0000000041010", "DEBIT MASTERCARD", CardTechnology.NFC, CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION, false),
    MAESTRO_CTLS_NO_CVM("6759000000000018", "2905", "MAESTRO", "2E", "A0000000043060", "MAESTRO", CardTechnology.NFC, CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION, false),
    MAESTRO_CTLS_PIN("6759000000000026", "2904", "MAESTRO", "2E", "A0000000043060", "MAESTRO", CardTechnology.NFC, CardholderAuthentication.ONLINE_PIN, false),
    MAESTRO_CHIP_PIN("6759000000000034", "2903", "MAESTRO", "2E", "A0000000043060", "MAESTRO", CardTechnology.CHIP, CardholderAuthentication.OFFLINE_ENCRYPTED_PIN, false),
    /**
     * The only card with a null application id and name, and the only one read by magnetic stripe.
     */
    SVK_CARD("6799990000000000", "2902", "SVK", "05", null, null, CardTechnology.MAGNETIC_STRIPE, CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION, false);

    /**
     * One unseeded generator shared by all random picks, so the chosen card varies between runs.
     */
    private static final Random RANDOM = new Random();

    private final String pan;
    private final String exp;
    private final String brand;
    private final String zvtCardTypeID;
    private final String appID;
    private final String prefAppName;
    private final CardTechnology technology;
    private final CardholderAuthentication authentication;
    /**
     * True for the first four constants, false for every card from DEBIT_CARD on.
     */
    private final boolean creditCard;

    TestCards(String pan, String exp, String brand, String zvtCardTypeID, String appID, String prefAppName,
            CardTechnology technology, CardholderAuthentication authentication, boolean creditCard) {
        this.pan = pan;
        this.exp = exp;
        this.brand = brand;
        this.zvtCardTypeID = zvtCardTypeID;
        this.appID = appID;
        this.prefAppName = prefAppName;
        this.technology = technology;
        this.authentication = authentication;
        this.creditCard = creditCard;
    }

    /** Any card a customer could present (not the service card). */
    public static TestCards getRandomTestCard() {
        // nextInt(SVK_CARD.ordinal()) returns 0 to 9 here, so each of the first ten cards is
        // equally likely and SVK_CARD, ordinal 10, is never chosen.
        return values()[RANDOM.nextInt(SVK_CARD.ordinal())];
    }

    public static TestCards getCreditCard() {
        return CREDIT_CARD;
    }

    public static TestCards getMasterCard() {
        return MASTERCARD;
    }

    public static TestCards getVisa() {
        return VISA;
    }

    public static TestCards getSignatureBasedCreditCard() {
        return SIGNATURE_CREDIT_CARD;
    }

    public static TestCards getDebitCard() {
        return DEBIT_CARD;
    }

    public static TestCards getMaestro() {
        return MAESTRO;
    }

    public static TestCards getMasterCardDebit() {
        return MASTERCARD_DEBIT;
    }

    public static TestCards getMaestroCtlsNoCVM() {
        return MAESTRO_CTLS_NO_CVM;
    }

    public static TestCards getMaestroCtlsPin() {
        return MAESTRO_CTLS_PIN;
    }

    public static TestCards getMaestroChipPin() {
        return MAESTRO_CHIP_PIN;
    }

    public static TestCards getSVKCard() {
        return SVK_CARD;
    }

    /** True when the reference is the long-format card reference of one of the cards. */
    public static boolean checkCardReference(String reference) {
        return getTestCardByCardReference(reference) != null;
    }

    /** The card whose long-format card reference this is, or null. */
    public static TestCards getTestCardByCardReference(String reference) {
        // A linear scan over all cards. A null or unknown reference equals none of them, so the
        // result is null rather than an exception.
        for (TestCards card : values()) {
            if (card.getCardReferenceLongFormat().equals(reference)) {
                return card;
            }
        }
        return null;
    }

    /**
     * The card reference (token) that stands for the card instead of its number: "REF", then the
     * first six and last four digits with the card's index in between, 19 characters.
     */
    public String getCardReferenceLongFormat() {
        // Example: CREDIT_CARD, ordinal 0, gives "REF" + "401288" + "000000" + "1881" =
        // "REF4012880000001881". The ordinal is zero-padded to six digits, so two cards with the
        // same first six and last four digits still get different references. Only the first six
        // and last four digits of the number appear in it.
        return "REF" + pan.substring(0, 6) + String.format("%06d", ordinal()) + pan.substring(pan.length() - 4);
    }

    public String getPan() {
        return pan;
    }

    public String getExp() {
        return exp;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Two hex digits as in the table above. Several cards share a value, so it does not identify a
     * single card.
     */
    public String getZVTCardTypeID() {
        return zvtCardTypeID;
    }

    public String getAppID() {
        return appID;
    }

    public String getPrefAppName() {
        return prefAppName;
    }

    /**
     * toString of the returned value gives the hex byte for the ZVT data.
     */
    public CardTechnology getZVTCardTechnology() {
        return technology;
    }

    public CardholderAuthentication getZVTCardHolderAuthentication() {
        return authentication;
    }

    public boolean isCreditCard() {
        return creditCard;
    }
}
