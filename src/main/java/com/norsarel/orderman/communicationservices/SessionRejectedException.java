/*
 * Signals that a session was refused and records why. The public constructor always marks the
 * reason APPLICATION_SPECIFIC. The package-private constructor takes a reason resolved from a
 * numeric code by getByCode.
 */
package com.norsarel.orderman.communicationservices;

public class SessionRejectedException extends Exception {
    enum RejectionReason {
        UNSUPPORTED_PROTOCOL_VERSION(1),
        INCORRECT_PASSWORD(2),
        APPLICATION_SPECIFIC(100);

        /**
         * Scans all constants in order and returns the first with a matching code. An unknown code
         * such as 3 yields null, so getReason can then return null.
         */
        static RejectionReason getByCode(final int code) {
            for(RejectionReason rejectionReason : values()) {
                if(rejectionReason.code == code) return rejectionReason;
            }
            return null;
        }

        private final int code;

        RejectionReason(int code) {
            this.code = code;
        }
    }

    private final RejectionReason reason;

    public SessionRejectedException(String errorMessage) {
        super(errorMessage);
        this.reason = RejectionReason.APPLICATION_SPECIFIC;
    }

    SessionRejectedException(RejectionReason reason, String details) {
        super(details);
        this.reason = reason;
    }

    public RejectionReason getReason() {
        return reason;
    }
}
