package com.velretro.android.till.sdk.data;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds the information about the pinpad: its terminal, serial number and merchant.
 */
public final class GetPinpadInformationResponse {

    private final State state;
    private final ResultCode resultCode;
    private final String terminalId;
    private final String serialNumber;
    private final String merchantId;
    private final String merchantName;
    private final String spaceID;

    /**
     * Constructor.
     */
    public GetPinpadInformationResponse(State state,
                                        ResultCode resultCode,
                                        String terminalId,
                                        String serialNumber,
                                        String merchantId,
                                        String merchantName,
                                        String spaceID) {
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        this.terminalId = terminalId;
        this.serialNumber = serialNumber;
        this.merchantId = merchantId;
        this.merchantName = merchantName;
        this.spaceID = spaceID;
    }

    /**
     * Returns the new state of the service.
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
     * Returns the id of the terminal.
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Returns the serial number of the pinpad.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns the id of the merchant.
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * Returns the name of the merchant.
     */
    public String getMerchantName() {
        return merchantName;
    }

    /**
     * Returns the id of the merchant's space.
     */
    public String getSpaceID() {
        return spaceID;
    }

}
