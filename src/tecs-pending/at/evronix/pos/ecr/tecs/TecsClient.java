package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.Response;

/**
 * Build placeholder, not product code: ECRBase.getTecsClient() names TecsClient, whose package
 * stays excluded from the build until the TECS issue. pom.xml (execution "app-sources") copies
 * this file in its place; the TECS issue deletes this directory and that fileset line together
 * with the package's exclude line.
 */
public class TecsClient extends ECRBase {

    public TecsClient() {
        throw new UnsupportedOperationException("The TECS client is not in this build yet.");
    }

    @Override
    public Response cancel(String currencycode, double amount, String transactionid, String reference, int otpType) {
        throw new UnsupportedOperationException("The TECS client is not in this build yet.");
    }

    @Override
    public Response purchase(String transactionId, String currencycode, double amount, double tip, String reference,
            int otpType, boolean isMoto) {
        throw new UnsupportedOperationException("The TECS client is not in this build yet.");
    }
}
