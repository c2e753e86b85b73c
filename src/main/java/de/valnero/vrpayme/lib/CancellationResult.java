package de.valnero.vrpayme.lib;

/**
 * The result of a cancellation as the payment app reported it.
 */
public final class CancellationResult {
    public final CancellationResultStatus status;

    public CancellationResult(CancellationResultStatus status) {
        this.status = status;
    }
}
