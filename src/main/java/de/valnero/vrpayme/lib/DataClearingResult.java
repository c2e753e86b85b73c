package de.valnero.vrpayme.lib;

/**
 * The result of a data clearing as the payment app reported it, with the clearing receipt.
 */
public final class DataClearingResult {
    public final DataClearingResultStatus status;
    public final String dataClearingReceipt;

    public DataClearingResult(DataClearingResultStatus status, String dataClearingReceipt) {
        this.status = status;
        this.dataClearingReceipt = dataClearingReceipt;
    }
}
