/*
 * Checks the fixed-width request layout and field checks of MessageBuilder.buildMessage, and how
 * readMessage and Response parse answers. Requests are built from a Transaction whose fields are
 * padded in place, with defaults filled in. Answers are strings whose first four characters give
 * their length. The answer tests cover a short answer and the extra-data part, which holds
 * reconciliation, end-of-day and receipt sections that Response turns into JSON or text.
 */
package at.elteren.smartpos.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import at.elteren.smartpos.data.Response;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.TransactionFieldException;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The payment app's message layout: requests built with their field checks, answers read with their
 * extras (reconciliation, end of day, receipts).
 */
public class MessageBuilderTest {

    /**
     * A string of n spaces, used for blank fixed-width fields.
     */
    private static String spaces(int n) {
        return String.format("%" + n + "s", "");
    }

    @Test
    public void requestIs508CharactersWithFieldsPaddedInPlace() throws Exception {
        Transaction t = new Transaction();
        t.ID = "42";
        t.msgType = "1";
        t.dateTime = "20261217083000";
        t.amount = "1250";
        t.currency = "EU";
        // Padding example: ID "42" becomes 20 characters with leading zeros, msgType "1" becomes
        // "0001", amount "1250" becomes "00000001250", and currency "EU" gets one trailing space.
        String m = MessageBuilder.buildMessage(t);
        assertEquals(508, m.length());
        assertEquals("0508" + "00000000000000000042" + "0001" + "20261217083000" + "01" + spaces(40) + spaces(4)
                + "00000001250" + "EU ", m.substring(0, 102));
        // buildMessage also writes defaults back into the Transaction.
        assertEquals("01", t.sourceID);
        assertEquals("0", t.originInd);
    }

    @Test
    public void missingMandatoryOrTooLongFieldIsRefused() {
        Transaction t = new Transaction();
        t.ID = "1";
        t.dateTime = "20261217083000";
        // msgType is unset here; the exception's message must name the refused field.
        assertRefused(t, "msgType");
        t.msgType = "0001";
        // Twelve digits are too many for the amount field.
        t.amount = "123456789012";
        assertRefused(t, "amount");
    }

    private static void assertRefused(Transaction t, String field) {
        try {
            MessageBuilder.buildMessage(t);
            fail(field);
        } catch (TransactionFieldException e) {
            assertEquals(true, e.getMessage().contains(field));
        }
    }

    @Test
    public void answerFieldsAreReadUpToTheLengthThatArrived() {
        // The length prefix says 999, but only 38 characters arrived; the fields that fit are
        // read, and transactionDateTime, with only 10 of its characters present, stays null.
        Response r = MessageBuilder.readMessage("0999" + "00000000000000000007" + "0002" + "2026121708");
        assertEquals("00000000000000000007", r.transID);
        assertEquals("0002", r.msgType);
        assertNull(r.transactionDateTime);
    }

    @Test
    public void extrasCarryReconciliationEndOfDayAndReceipts() throws Exception {
        // The fixed part is padded to 993 characters. Next comes a four-digit count of the extras
        // plus four, then the extras. Finally the message's first four characters are replaced
        // with its real length.
        String fixed = String.format("%-993s", "0000");
        String recon = "RECON_DATA={\"CBD\":[{\"CB\":\"MAESTRO\",\"DC\":1,\"DA\":5,\"TA\":0,\"DT\":5}],\"DCS\":1,\"DAS\":5,\"RTN\":3}";
        String extras = recon + "\nEOD_DATA={\"CBD\":[],\"CCS\":2,\"CTS\":123456}\nCUSTOMER_RECEIPT={line 1\nline 2}";
        String m = fixed + String.format("%04d", extras.length() + 4) + extras;
        Response r = MessageBuilder.readMessage(String.format("%04d", m.length()) + m.substring(4));
        JSONObject card = new JSONObject(r.getReconciliationResponse()).getJSONArray("cardtypeData").getJSONObject(0);
        assertEquals("MAESTRO", card.getString("cardProviderName"));
        assertEquals("", card.getString("cardID"));
        // Amounts arrive in cents: DA 5 becomes 0.05, and CTS 123456 becomes 1234.56; short keys
        // map to names such as CB to cardProviderName.
        assertEquals(0.05, card.getDouble("debitAmount"), 0.0001);
        assertEquals(3, new JSONObject(r.getReconciliationResponse()).getInt("reconciliationTraceNum"));
        assertEquals(1234.56, new JSONObject(r.getEndOfDayResponse()).getDouble("creditAmountSum"), 0.001);
        assertEquals("line 1\nline 2", r.getCustomerReceipt());

        Response broken = new Response();
        // Malformed end-of-day JSON yields null rather than an exception.
        broken.setExtraData("EOD_DATA={\"CBD\":[}");
        assertNull(broken.getEndOfDayResponse());
    }

    @Test
    public void largeReconciliationAndEndOfDayTotalsKeepTheirCents() throws Exception {
        Response r = new Response();
        r.setExtraData("RECON_DATA={\"CBD\":[{\"CB\":\"VISA\",\"DT\":100000001}],\"DAS\":123456789}\n"
                + "EOD_DATA={\"CBD\":[],\"CTS\":98765432}");
        JSONObject recon = new JSONObject(r.getReconciliationResponse());
        // 100000001 cents must print as exactly "1000000.01", so the conversion keeps every cent
        // at this size.
        assertEquals("1000000.01", recon.getJSONArray("cardtypeData").getJSONObject(0).get("debitTotal").toString());
        assertEquals("1234567.89", recon.get("debitAmountSum").toString());
        assertEquals("987654.32", new JSONObject(r.getEndOfDayResponse()).get("creditAmountSum").toString());
    }
}
