/*
 * Turns a ZVT result byte into its text. The constructor keeps the byte as an unsigned value from
 * 0 to 255. getDefinition looks that value up in a static table and, for codes missing from it,
 * falls back to a text chosen by range.
 */
package at.evronix.pos.ecr.zvt;

import java.util.HashMap;
import java.util.Map;

/**
 * Text of a ZVT result code (BMP 27, or the byte of an abort or negative completion).
 */
class ErrorMessages {

    /**
     * Filled once by the static block and only read afterwards. The keys are unsigned values, so
     * codes from 0x80 up match only after conversion.
     */
    private static final Map<Integer, String> DEFINITIONS = new HashMap<Integer, String>();

    static {
        DEFINITIONS.put(0x00, "no error");
        DEFINITIONS.put(0x64, "card not readable");
        DEFINITIONS.put(0x65, "card data not present");
        DEFINITIONS.put(0x66, "processing error");
        DEFINITIONS.put(0x67, "function not permitted for this card");
        DEFINITIONS.put(0x68, "function not permitted for credit cards");
        DEFINITIONS.put(0x6A, "turnover file full");
        DEFINITIONS.put(0x6B, "function deactivated (PT not registered)");
        DEFINITIONS.put(0x6C, "abort via timeout or abort key");
        DEFINITIONS.put(0x6E, "card in blocked list");
        DEFINITIONS.put(0x6F, "wrong currency");
        DEFINITIONS.put(0x71, "credit not sufficient");
        DEFINITIONS.put(0x72, "chip error");
        DEFINITIONS.put(0x73, "card data incorrect");
        DEFINITIONS.put(0x77, "end-of-day batch not possible");
        DEFINITIONS.put(0x78, "card expired");
        DEFINITIONS.put(0x79, "card not yet valid");
        DEFINITIONS.put(0x7A, "card unknown");
        DEFINITIONS.put(0x7D, "communication error");
        DEFINITIONS.put(0x83, "function not possible");
        DEFINITIONS.put(0x85, "key missing");
        DEFINITIONS.put(0x89, "PIN pad defective");
        DEFINITIONS.put(0x9A, "ZVT protocol error");
        DEFINITIONS.put(0x9B, "error from dial-up or communication fault");
        DEFINITIONS.put(0x9C, "please wait");
        DEFINITIONS.put(0xA0, "receiver not ready");
        DEFINITIONS.put(0xA1, "remote station does not respond");
        DEFINITIONS.put(0xA3, "no connection");
        DEFINITIONS.put(0xB1, "memory full");
        DEFINITIONS.put(0xB2, "merchant journal full");
        DEFINITIONS.put(0xB4, "already reversed");
        DEFINITIONS.put(0xB5, "reversal not possible");
        DEFINITIONS.put(0xB9, "pre-authorisation incorrect (amount too high) or amount wrong");
        DEFINITIONS.put(0xBA, "error pre-authorisation");
        DEFINITIONS.put(0xFF, "system error");
    }

    private final int errorID;

    /**
     * Java bytes are signed, so 0x9C arrives as -100; getUnsignedByte masks it to 156 so that it
     * finds the 0x9C entry.
     */
    ErrorMessages(byte code) {
        this.errorID = Helper.getUnsignedByte(code);
    }

    int getErrorID() {
        return errorID;
    }

    /**
     * Table first, then range. 0x6C gives its table text. 0x05 is missing and at most 0x63, so it
     * is declined by the authorisation system. 0x70 is missing and above 0x63, so it is an unknown
     * error. 0x00 is in the table and stays no error.
     */
    String getDefinition() {
        String definition = DEFINITIONS.get(errorID);
        if (definition != null) {
            return definition;
        }
        // 01 to 63 come from the network operator or authorisation system
        return errorID <= 0x63 ? "declined by the authorisation system" : "unknown error";
    }
}
