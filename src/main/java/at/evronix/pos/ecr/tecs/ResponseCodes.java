package at.evronix.pos.ecr.tecs;

/**
 * Response codes of the TECS protocol: the four-digit code and the text of a terminal's answer, and
 * whether the code means success. The 07xx codes are interim status messages sent before the final
 * answer (0701: the card is in, the transaction runs).
 */
enum ResponseCodes {
    OK("0000", "TRANSACTION OK", true),
    PINPAD_READY("0001", "PINPAD READY", true),
    KEEPALIVE_SUCCESSFULLY("0002", "KEEPALIVE SUCCESSFUL", true),
    KILL_APP("0003", "PAYMENT APPLICATION RESTARTED", true),
    TECS_EOD_OK("0004", "END OF DAY OK", true),
    TECS_EOD_EMPTY("0005", "END OF DAY OK, NO TRANSACTIONS", true),
    TX_INITIALSE("0700", "TRANSACTION INITIALISED", false),
    TX_IN_PROGRESS("0701", "TRANSACTION IN PROGRESS", false),
    STATUS_MESSAGE_SALE("0702", "SALE", false),
    DATA_EXCHANGE_START("0703", "DATA EXCHANGE STARTED", false),
    DATA_EXCHANGE_END("0704", "DATA EXCHANGE ENDED", false),
    INVALID_MESSAGE("9001", "INVALID MESSAGE", false),
    INVALID_MESSAGE_TYPE("9002", "INVALID MESSAGE TYPE", false),
    INVALID_TERMINAL("9003", "INVALID TERMINAL ID OR PASSWORD", false),
    INVALID_TRANSACTION("9004", "INVALID TRANSACTION", false),
    TRANSACTION_ALREADY_CANCELLED("9005", "TRANSACTION ALREADY CANCELLED", false),
    AMOUT_TO_HIGH("9006", "AMOUNT TOO HIGH", false),
    TRANSACTION_CANCELLED("9007", "TRANSACTION CANCELLED", false),
    PINPAD_DEVICE_ERROR("9008", "PINPAD DEVICE ERROR", false);

    private final String rc;
    private final String responseText;
    private final boolean success;

    ResponseCodes(String rc, String responseText, boolean success) {
        this.rc = rc;
        this.responseText = responseText;
        this.success = success;
    }

    public String getRC() {
        return rc;
    }

    public String getResponseText() {
        return responseText;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The code with the given four digits, or null for an unknown one.
     */
    public static ResponseCodes get(String rc) {
        for (ResponseCodes c : values()) {
            if (c.rc.equals(rc))
                return c;
        }
        return null;
    }
}
