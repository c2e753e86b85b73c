package at.evronix.helper;

/**
 * Result codes the ZVT terminal simulator answers with: the ZVT result code (BMP 27), the
 * authorisation system's code where the card's host answered (BMP A0), the code printed on the
 * receipt and the receipt text.
 */
public enum ResponseCodes {
    NO_ERROR(0x00, 0x00, "000", "APPROVED"),
    DIAGNOSIS_NO_ERROR(0x00, null, "000", "DIAGNOSIS OK"),
    ERROR_DECLINED(0x05, 0x05, "005", "DECLINED"),
    ERROR_NOT_ALLOWED(0x83, 0x39, "057", "NOT ALLOWED"),
    ABORTKEY_OR_TIMEOUT(0x6C, null, "108", "ABORTED"),
    REVERSAL_NOT_POSSIBLE(0xB5, null, "181", "REVERSAL NOT POSSIBLE"),
    ERROR_SYSTEMERROR(0xFF, null, "255", "SYSTEM ERROR");

    public final int RC;
    public final Integer RC_FROM_AS;
    public final String RC_FOR_RECEIPT;
    public final String RESPONSE_TEXT;

    ResponseCodes(int rc, Integer rcFromAS, String rcForReceipt, String responseText) {
        this.RC = rc;
        this.RC_FROM_AS = rcFromAS;
        this.RC_FOR_RECEIPT = rcForReceipt;
        this.RESPONSE_TEXT = responseText;
    }

    /** The result code as two hex digits, e.g. "6C". */
    public String getRC() {
        return String.format("%02X", RC);
    }

    /** The authorisation system's code as two hex digits. */
    public String getRCfromAS() {
        return String.format("%02X", RC_FROM_AS);
    }
}
