package com.velretro.android.till.sdk.data;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds information regarding the execution of the operation.
 */
public class GetCustomConfigurationResponse {

    /**
     * The new state of the service.
     */
    private final State state;

    /**
     * The additional result information.
     */
    private final ResultCode resultCode;

    /**
     * The custom configuration.
     */
    private final String customConfiguration;

    /**
     * Constructor.
     *
     * @param state               The state of the service
     * @param resultCode          The additional result information
     * @param customConfiguration The custom configuration.
     */
    public GetCustomConfigurationResponse(State state, ResultCode resultCode, String customConfiguration) {
        // state and resultCode go through requireNonNull; customConfiguration is the one argument
        // taken as is.
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        // No check here, so a null configuration is allowed and is kept unchanged.
        this.customConfiguration = customConfiguration;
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
     * Returns the custom configuration (if present).
     */
    public String getCustomConfiguration() {
        // May return null when no custom configuration was supplied. Callers should test for null
        // rather than assume a value is present.
        return customConfiguration;
    }

}
