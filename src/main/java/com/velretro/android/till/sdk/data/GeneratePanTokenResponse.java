package com.velretro.android.till.sdk.data;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds information regarding the execution of the operation.
 */
public class GeneratePanTokenResponse {

    /**
     * The new state of the service.
     */
    private final State state;

    /**
     * The additional result information.
     */
    private final ResultCode resultCode;

    /**
     * The PAN Token.
     */
    private final String panToken;

    /**
     * Constructor.
     *
     * @param state      The state of the service
     * @param resultCode The additional result information
     * @param panToken   The PAN Token.
     */
    public GeneratePanTokenResponse(State state, ResultCode resultCode, String panToken) {
        // state and resultCode go through requireNonNull, but panToken does not.
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        // Stored as given with no check, so it may be null, for instance when no token was
        // generated.
        this.panToken = panToken;
    }

    /**
     * Returns the current state of the service.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the result code of the operation.
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Returns the PAN Token (if generated).
     */
    public String getPanToken() {
        // Can be null, because the constructor accepts a null token. Check the result code or test
        // for null before using it.
        return panToken;
    }

}
