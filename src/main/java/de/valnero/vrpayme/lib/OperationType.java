package de.valnero.vrpayme.lib;

/**
 * The operations of the payment app. The type is the path segment of request and callback URIs.
 */
public enum OperationType {
    PAYMENT("payment"),
    REFUND("refund"),
    CANCELLATION("cancellation"),
    DATA_CLEARING("dataClearing"),
    SYNC("sync"),
    APP_STATUS("appStatus");

    private final String type;

    OperationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the operation whose type is the given path segment, or null for an unknown one.
     */
    public static OperationType fromType(String type) {
        for (OperationType operationType : values()) {
            if (operationType.type.equals(type)) {
                return operationType;
            }
        }
        return null;
    }
}
