/*
 * Checks the TECS fixed-width protocol with no network. Request frames built by TecsECR.generate
 * are checked at fixed character offsets and then passed to TecsClientSimulator.processInput, and
 * TecsResponse parses the simulator's answer. A hand-built response frame pins the offset of each
 * field TecsResponse reads. TecsEODHelper is checked on end-of-day JSON, and the TecsClient
 * constructor on terminal ids and passwords. The request() builder gives every frame the same id,
 * terminal and password, so echoed values can be compared with constants.
 */
package at.evronix.pos.ecr.tecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.evronix.helper.TecsEODHelper;
import at.evronix.pos.ecr.ECRBase;

import java.util.List;

import org.junit.Test;

/**
 * TECS frames: the request layout, the simulator's answers, response parsing, EOD data and the
 * client's terminal id and password rules.
 */
public class TecsProtocolTest {

    /**
     * Builds an unsent request with fixed values: the simulator is expected to echo the 20-digit
     * transaction id, and terminal 3123456 is expected to appear in the frame zero-padded as
     * 03123456.
     */
    private static TecsECR request(TecsMessageType type, double amount) {
        TecsECR r = new TecsECR();
        r.setTransactionId("00000000000000000042");
        r.setMsgType(type);
        r.setTerminal(3123456L);
        r.setPassword("12345678");
        r.setCurrency("EUR");
        r.setAmount(amount);
        return r;
    }

    @Test
    public void requestFrameCarriesTheFieldsAtTheirPlaces() {
        TecsECR purchase = request(TecsMessageType.PURCHASE_WITH_TIP, 12.0);
        // The tip is expected to travel in cents, as TIP=150; in the free-text field, and to be
        // added into the amount field as well.
        purchase.setTip(1.5);
        String f = purchase.generate();
        // The frame is fixed at 508 characters, and its first four characters repeat that length,
        // followed by the transaction id and a four-digit message type code.
        assertEquals(508, f.length());
        assertEquals("0508" + "00000000000000000042" + "0907", f.substring(0, 28));
        // Characters 88 to 110 hold an 11-digit amount in cents, the currency and the eight-digit
        // terminal: 12.0 plus the 1.5 tip gives 13.50, written 00000001350.
        assertEquals("00000001350" + "EUR" + "03123456", f.substring(88, 110));
        assertEquals("TIP=150;", f.substring(200, 450).trim());
        // Character 457 is the transaction origin, which is expected to be face to face for a
        // purchase.
        assertEquals(TecsTxOriginIdentifier.FACE2FACE.getCode(), f.substring(457, 458));

        TecsECR cancel = request(TecsMessageType.CANCELLATION, 12.0);
        cancel.setOriginalTransactionId("123");
        f = cancel.generate();
        // For a cancellation, the original id goes into characters 44 to 84 as given, after a TXID
        // prefix and with no padding.
        assertEquals("TXID123", f.substring(44, 84).trim());
        assertEquals(TecsTxOriginIdentifier.FACE2FACE.getCode(), f.substring(457, 458));

        TecsECR refund = request(TecsMessageType.CREDIT_NOTE, 5.0);
        refund.setOriginalTransactionId("123");
        f = refund.generate();
        // For a credit note, the same id is padded to 20 digits and followed by _01_ and the
        // eight-digit terminal, and the origin switches to MOTO.
        assertEquals("TXID00000000000000000123_01_03123456", f.substring(44, 84).trim());
        assertEquals(TecsTxOriginIdentifier.MOTO.getCode(), f.substring(457, 458));
    }

    @Test
    public void simulatorAnswersAFrameAndRefusesAnUnservedMessageType() {
        TecsClientSimulator simulator = new TecsClientSimulator();
        TecsResponse status = new TecsResponse(simulator.processInput(request(TecsMessageType.TERMINAL_STATUS, 0).generate()));
        assertTrue(status.isOk());
        assertEquals(TecsMessageType.TERMINAL_STATUS.getCode(), status.getMessageType());
        assertEquals("00000000000000000042", status.getTransactionId());

        // The simulator does not serve pre-paid, so it answers with the invalid-message-type
        // response code instead of failing.
        TecsResponse prePaid = new TecsResponse(simulator.processInput(request(TecsMessageType.PRE_PAID, 0).generate()));
        assertFalse(prePaid.isOk());
        assertEquals(ResponseCodes.INVALID_MESSAGE_TYPE.getRC(), prePaid.getResponseCode());
    }

    @Test
    public void unparseableFrameGetsInvalidMessageWithTheFieldsInPlace() {
        // A 508-wide frame that starts with XXXX cannot be parsed, yet the answer must still be a
        // well-formed frame whose leading four digits equal its own length.
        String answer = new TecsClientSimulator().processInput(String.format("%-508s", "XXXX"));
        assertEquals(answer.length(), Integer.parseInt(answer.substring(0, 4)));
        TecsResponse r = new TecsResponse(answer);
        // With no id to echo, the answer carries twenty zeros and the generic transaction response
        // type.
        assertEquals("00000000000000000000", r.getTransactionId());
        assertEquals(TecsMessageType.TRANSACTION_RESPONSE.getCode(), r.getMessageType());
        assertEquals(ResponseCodes.INVALID_MESSAGE.getRC(), r.getResponseCode());
        assertEquals(ResponseCodes.INVALID_MESSAGE.getResponseText(), r.getResponseText());
    }

    @Test
    public void responseFieldsAreReadFromTheirPlaces() {
        // The trailing variable field is length-prefixed, and its four digits count the prefix
        // too, so EOD_DATA={} (11 characters) gets 0015.
        String extras = "EOD_DATA={}";
        // Each String.format width fixes where the next field starts: id, message type, a 14-digit
        // timestamp, a 9-wide auth code, a four-character response code, an 80-wide text, and so
        // on.
        String body = "00000000000000000042" + "0002" + "20261217101500" + String.format("%-9s", "123456")
                + "0000" + String.format("%-80s", "TRANSACTION OK") + "L " + String.format("%-40s", "4111111111111111_2910")
                + String.format("%-40s", "DEMO UPC;VISA") + String.format("%056d", 0) + String.format("%-6s", "000777")
                + "000000" + "000" + String.format("%-250s", "TIP=150;TOTAL=1350;") + String.format("%-135s", "")
                + String.format("%-100s", "") + String.format("%-100s", "SIGNATURE;AID: A0000000031010;AC: 0A;CVM: 1F;RRN,1;CTLS;")
                + String.format("%-100s", "") + String.format("%020d", 0) + String.format("%04d", extras.length() + 4) + extras;
        String frame = String.format("%04d", body.length() + 4) + body;
        TecsResponse r = new TecsResponse(frame);
        assertTrue(r.isOk());
        assertEquals("123456", r.getAuthCode());
        // The card field is expected to split at the underscore into PAN and expiry, and the brand
        // is the part after the semicolon in DEMO UPC;VISA.
        assertEquals("4111111111111111", r.getPAN());
        assertEquals("2910", r.getExpiry());
        assertEquals("VISA", r.getBrand());
        assertEquals("000777", r.getStan());
        // TIP=150;TOTAL=1350; are read in cents, which gives 1.5 and 13.5.
        assertEquals(1.5, r.getTipAmount(), 0.001);
        assertEquals(13.5, r.getAmount(), 0.001);
        assertEquals("A0000000031010", r.getApplicationIdentifier());
        // The leading SIGNATURE entry of the semicolon-separated field is taken as the CVM, and
        // CTLS sets the contactless flag.
        assertEquals("SIGNATURE", r.getCVM());
        assertTrue(r.isContactless());
        assertEquals("{}", r.getEODData());
        assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("************1111"));

        // Characters 51 to 55 are the response code (4 + 20 + 4 + 14 + 9 = 51), and swapping in
        // the in-progress code must make the response not OK.
        assertFalse(new TecsResponse(frame.substring(0, 51) + ResponseCodes.TX_IN_PROGRESS.getRC() + frame.substring(55)).isOk());
    }

    @Test
    public void eodJsonIsReadPerBrandAndAnyBadItemGivesNothing() {
        // The quotes here are written as &quot; entities, and the JSON is still expected to parse.
        List<DetailedEODData> list = TecsEODHelper.parseDetailedTecsEODJson(
                "{&quot;CBD&quot;:[{&quot;CB&quot;:&quot;VISA&quot;,&quot;DC&quot;:2,&quot;DA&quot;:1500,&quot;TA&quot;:150,"
                        + "&quot;DT&quot;:1650,&quot;CC&quot;:1,&quot;CT&quot;:500}]}");
        assertEquals(1, list.size());
        assertEquals("VISA", list.get(0).getCardBrand());
        assertEquals(2, list.get(0).getCreditCount());
        // DT 1650 cents gives a credit total of 16.5, CT 500 gives a debit total of 5.0, and DC 2
        // is read as the credit count.
        assertEquals(16.5, list.get(0).getCreditTotal(), 0.001);
        assertEquals(5.0, list.get(0).getDebitTotal(), 0.001);

        // One unparseable value (x) makes the whole result empty rather than partial.
        assertTrue(TecsEODHelper.parseDetailedTecsEODJson("{\"CBD\":[{\"CB\":\"VISA\",\"DC\":x}]}").isEmpty());
    }

    @Test
    public void clientTakesOnlyTecsTerminalIdsAndEightCharacterPasswords() {
        new TecsClient("3123456", "12345678", "127.0.0.1", 1, 100, false);
        assertTrue(ECRBase.getTecsClient() instanceof TecsClient);
        // Each pair must be refused with IllegalArgumentException: 12345678 and 00312345 as
        // terminal ids, and 1234567 as a seven-character password, while 3123456 above is
        // accepted.
        for (String[] bad : new String[][] {{"12345678", "12345678"}, {"00312345", "12345678"}, {"03123456", "1234567"}}) {
            try {
                new TecsClient(bad[0], bad[1], "127.0.0.1", 1, 100, false);
                fail(bad[0] + "/" + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
