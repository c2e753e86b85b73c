package com.velretro.android.till.sdk.data;

import java.util.List;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds information regarding the configuration of the service.
 *
 */
public final class ConfigurationResult {

    private final State state;
    private final ResultCode resultCode;
    private final List<Receipt> receipts;

    /**
     * Constructor.
     */
    public ConfigurationResult(State state, ResultCode resultCode, List<Receipt> receipts) {
        // state, resultCode and receipts each pass through requireNonNull under their own field
        // name, so all three, the receipt list included, are required when the result is built.
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        this.receipts = requireNonNull(receipts, "receipts");
    }

    /**
     * Returns the new state of the service.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the result code of the configuration.
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Returns the additional information about the configuration process.
     */
    public List<Receipt> getReceipts() {
        // Returns the list held since construction; this class makes no copy of its own.
        return receipts;
    }

}
