package at.evronix.pos.ecr;

import at.evronix.helper.TecsEODHelper;
import at.evronix.pos.ecr.tecs.DetailedEODData;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.ecr.tecs.TecsResponse;

import com.pelnedor.mobilekassev2.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.terminal.TerminalServer;

/**
 * The ECR library's example: a client of -Dprotocol=zvt|tecs against its terminal stand-in (the
 * shared device set-up): logon (ZVT), a payment of each of -Damounts="12.50 3.20", the reversal of
 * the last one, a refund of -Drefund, batch totals and close batch (TECS: their per-brand lines);
 * TECS takes its terminal id and password from -Dtid and -Dpassword. Prints each result as it
 * comes. Not part of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class EcrExample {

    @Test
    public void run() throws Exception {
        Devices.setUp(RuntimeEnvironment.getApplication());
        try {
            boolean tecs = System.getProperty("protocol", "zvt").equalsIgnoreCase("tecs");
            ECRBase client = tecs
                    ? new TecsClient(System.getProperty("tid", "03123456"), System.getProperty("password", "12345678"), "127.0.0.1",
                            TerminalServer.portSetting("evronix.gateway.properties", "evronix.tecs.port"), 180000, false)
                    : ECRBase.getZVTClient();
            if (!tecs) print("logon", client.logon());
            Response last = null;
            for (String amount : System.getProperty("amounts", "12.50").trim().split("\\s+")) {
                last = client.purchase(Double.parseDouble(amount));
                print("purchase " + amount, last);
            }
            print("reversal", client.cancel(last.getAmount(), tecs ? last.getTransactionId() : last.getReceiptNo()));
            print("refund", client.refund(Double.parseDouble(System.getProperty("refund", "5.00"))));
            print("batch totals", client.batchTotals());
            print("close batch", client.closeBatch());
        } finally {
            Devices.tearDown();
        }
    }

    private static void print(String job, Response r) {
        System.out.println("> " + job + ": " + r.getTransactionType() + " " + (r.isOk() ? "ok" : "refused") + " "
                + r.getResponseCode() + " " + r.getResponseText() + ", amount " + r.getAmount() + ", transaction "
                + r.getTransactionId() + ", receipt " + r.getReceiptNo() + ", card " + r.getCardNumber() + " " + r.getBrand());
        for (String receipt : new String[] {r.getCustomerReceipt(), r.getAdministrativeReceipt()}) {
            if (receipt != null && !receipt.isEmpty()) System.out.println("  " + receipt.replace("\n", "\n  "));
        }
        if (r instanceof TecsResponse && ((TecsResponse) r).getEODData() != null) {
            for (DetailedEODData brand : TecsEODHelper.parseDetailedTecsEODJson(((TecsResponse) r).getEODData())) {
                System.out.println("  " + brand.getCardBrand() + ": " + brand.getCreditCount() + " paid " + brand.getCreditTotal()
                        + " (amounts " + brand.getCreditAmount() + ", tips " + brand.getTipAmount() + "), "
                        + brand.getDebitCount() + " refunded " + brand.getDebitTotal());
            }
        }
    }
}
