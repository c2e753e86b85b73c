/*
 * Picks the German or English text for receipt labels and transaction type names. One static
 * language setting is shared by every caller and read each time a text is fetched. Each getter
 * hands both spellings to t, which returns the one for the current language. Changing the language
 * therefore affects only texts fetched afterwards, not strings already built into a receipt.
 */
package at.evronix.helper;

import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.TransactionType;

/**
 * Texts the terminal simulators print on their receipts, in the terminal's language (German or
 * English; anything else is English).
 */
public final class I18n {

    public enum Language {
        DE,
        EN
    }

    /**
     * Shared by all threads and callers. It is English until setLanguage is called.
     */
    private static Language language = Language.EN;

    private I18n() {
    }

    public static void setLanguage(String lang) {
        // Only "DE" in any letter case selects German. null, "en" or any other code gives English.
        language = "DE".equalsIgnoreCase(lang) ? Language.DE : Language.EN;
    }

    public static Language getLanguage() {
        return language;
    }

    /**
     * Every text getter goes through here, so a new language needs both this choice and each pair
     * of texts changed.
     */
    private static String t(String de, String en) {
        return language == Language.DE ? de : en;
    }

    public static String getType(TransactionType type) {
        // Throws NullPointerException on a null type, as any switch on an enum does.
        switch (type) {
            // The four purchase variants share one label.
            case PURCHASE:
            case PURCHASE_WITH_TIP:
            case PURCHASE_WITH_CASHBACK:
            case PURCHASE_WITH_AGE_CHECK:
                return t("Kauf", "Purchase");
            case MOTO:
                return t("Kauf MOTO", "Purchase MOTO");
            case CANCEL:
                return t("Storno", "Cancellation");
            case REFUND:
                return t("Gutschrift", "Refund");
            case PREAUTH:
                return t("Reservierung", "Pre-authorisation");
            case PREAUTH_CANCEL:
                return t("Reservierung Storno", "Pre-authorisation cancel");
            case CAPTURE:
                return t("Buchung Reservierung", "Capture");
            case DIAGNOSIS:
                return t("Diagnose", "Diagnosis");
            case BATCH_TOTALS:
                return t("Summenbericht", "Batch totals");
            case CLOSE_BATCH:
                return t("Tagesabschluss", "Close batch");
            case RECEIPT_COPY:
                return t("Kopie", "Copy");
            case AUTH_AGE_CHECK:
                return t("Altersprüfung", "Age check");
            // Types without a case, such as UNKNOWN, print their constant name unchanged in both
            // languages.
            default:
                return type.name();
        }
    }

    public static String getHeader(ReceiptHeader header) {
        // Any header other than CUSTOMER, including SALES and null, gets the merchant label.
        return header == ReceiptHeader.CUSTOMER ? t("Kunde", "Customer") : t("Händler", "Merchant");
    }

    public static String[] getCancelZVTReceipt() {
        // Builds a new three-line array on each call, so a caller may change its copy without
        // affecting later calls.
        return language == Language.DE ? new String[] { "STORNO", "Betrag wird", "rückerstattet" }
                : new String[] { "CANCELLATION", "Amount will be", "refunded" };
    }

    public static String getAmount() {
        return t("Betrag", "Amount");
    }

    public static String getAuthorizationCodeZVTReceipt() {
        return t("Genehmigung", "Auth. code");
    }

    public static String getCard() {
        return t("Karte", "Card");
    }

    public static String getChristmasSeasonsGreetings() {
        return t("Frohe Weihnachten", "Merry Christmas");
    }

    public static String getEasterSeasonsGreetings() {
        return t("Frohe Ostern", "Happy Easter");
    }

    public static String getCredit() {
        return t("Umsatz", "Credit");
    }

    public static String getDebit() {
        return t("Gutschrift", "Debit");
    }

    public static String getEmptyCloseBatchMsg() {
        return t("Keine Umsätze", "No transactions");
    }

    public static String getReceipt() {
        return t("Beleg", "Receipt");
    }

    public static String getReceiptNo() {
        return t("Beleg-Nr", "Receipt no");
    }

    public static String getReservationNumber() {
        return t("Reserv.-Nr", "Reserv. no");
    }

    public static String getResponse() {
        return t("Antwort", "Response");
    }

    public static String getSignature() {
        return t("Unterschrift", "Signature");
    }

    public static String getSubTotals() {
        return t("Zwischensummen", "Subtotals");
    }

    public static String getSum() {
        return t("Summe", "Total");
    }

    public static String getTXError() {
        return t("Zahlung nicht erfolgt", "Payment failed");
    }

    public static String getTerminal() {
        // Returns the same word in both languages.
        return t("Terminal", "Terminal");
    }

    public static String getTip() {
        return t("Trinkgeld", "Tip");
    }

    public static String getTotalsAreEqual() {
        return t("Summen gleich", "Totals are equal");
    }
}
