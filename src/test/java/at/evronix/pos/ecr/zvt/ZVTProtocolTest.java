/*
 * Checks the ZVT layer piece by piece. ApplicationLayer builds command APDUs as hex strings,
 * Helper converts amounts and length fields, and ZVTResponse parses hex-decoded terminal answers.
 * ZVTClient sends over TCP or TLS to local ServerSockets that act as the terminal. Tests build
 * their input by joining hex fields and computing length bytes with the same Helper methods under
 * test. ApplicationLayer's currency name is set through a static method, so tests that build
 * amounts set it to EUR first.
 */
package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * The rules the ZVT jobs rest on: APDU building, BCD amounts, length fields, response parsing,
 * receipts, the transport's error paths and the client's input checks.
 */
public class ZVTProtocolTest {

    /**
     * Hex of the text's bytes in the platform default charset. Only ASCII is passed here, so each
     * character is one byte: "Hello" gives five bytes, which matches the 05 length written before
     * it.
     */
    private static String hex(String text) {
        return Helper.byteArrayToHex(text.getBytes());
    }

    /**
     * Repeats s n times by turning n NUL characters into copies of s, and n = 0 gives an empty
     * string. repeat("00", 128) is exactly 128 bytes in hex.
     */
    private static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void registrationApduHoldsPasswordConfigByteCurrencyAndEmptyTlvContainer() {
        ConfigByte.setConfigByte("BE");
        ApplicationLayer.setCurrencyName("EUR");
        // Length 08 counts the eight bytes after it: three for the password 123456, one for config
        // byte BE, two for the currency code 0978 taken from EUR, and the empty TLV container 06
        // 00.
        assertEquals("060008" + "123456" + "BE" + "0978" + "0600", ApplicationLayer.getRegistrationAPDU());
    }

    @Test
    public void authorizationApduCarriesBcdAmountCurrencyAndTlvEntries() {
        ApplicationLayer.setCurrencyName("EUR");
        // Length 0A is ten bytes: tag 04 with the six-byte BCD amount (12.5 as 1250 cents) and tag
        // 49 with the two-byte currency. With a tip, 10.0 + 1.5 gives 1150, tag 1F36 carries 150
        // in six bytes, and 0x15 = 21 is 10 + 2 + 9.
        assertEquals("06010A" + "04000000001250" + "490978", ApplicationLayer.getAuthorizatonAPDU(12.5, 0, ""));
        // the tip is added to the amount and sent on its own in the TLV container
        assertEquals("060115" + "04000000001150" + "490978" + "0609" + "1F3606000000000150",
                ApplicationLayer.getAuthorizatonAPDU(10.0, 1.5, ""));
        // A reference goes into tag 1F24 with length 02 and the ASCII bytes of "AB". The container
        // 0605 wraps those five bytes, so the total 0x11 = 17 is the ten fixed bytes plus seven.
        assertEquals("060111" + "04000000000500" + "490978" + "0605" + "1F24024142",
                ApplicationLayer.getAuthorizatonAPDU(5.0, 0, "AB"));
    }

    @Test
    public void ageCheckIsSentAsOneByteOfTwoDigits() {
        ApplicationLayer.setCurrencyName("EUR");
        // The age goes into tag 1F6B as one byte whose hex digits are the decimal digits, so 9 is
        // 09 and 18 is 18, not 12. Length 0x10 = 16 is the ten fixed bytes, the 0604 header and
        // its four bytes.
        assertEquals("060110" + "04000000000500" + "490978" + "0604" + "1F6B0109",
                ApplicationLayer.getAuthorizatonAPDU(5.0, "", 9));
        assertTrue(ApplicationLayer.getAuthorizatonAPDU(5.0, "", 18).endsWith("1F6B0118"));
    }

    @Test
    public void amountsAreSixByteBcdOfTheCents() {
        // Twelve BCD digits, six bytes, of the amount in cents: 12.5 becomes 1250 padded with
        // zeros.
        assertEquals("000000001250", Helper.getBCDAmount(12.5));
        // In double arithmetic 0.1 + 0.2 is 0.30000000000000004, and it must still come out as 30
        // cents.
        assertEquals("000000000030", Helper.getBCDAmount(0.1 + 0.2));
        // The inverse reads the digits as cents, and the zero delta demands exactly 12.5.
        assertEquals(12.5, Helper.BCDAmountToDouble("000000001250"), 0.0);
    }

    @Test
    public void lengthFieldsSwitchToLongFormsAtTheirLimits() {
        // TLV lengths up to 127 are one byte (7F). From 128, a prefix 81 announces one length byte
        // (80), and 300 needs prefix 82 with two big-endian bytes 012C.
        assertEquals("7F", Helper.calcTLVLength(repeat("00", 127)));
        assertEquals("8180", Helper.calcTLVLength(repeat("00", 128)));
        assertEquals("82012C", Helper.calcTLVLength(repeat("00", 300)));
        // APDU lengths up to 254 are one byte (FE). Above that, FF is followed by two bytes low
        // byte first, so 300 = 0x012C is written 2C01.
        assertEquals("FE", Helper.calcAPDULength(repeat("00", 254)));
        assertEquals("FF2C01", Helper.calcAPDULength(repeat("00", 300)));
        // The LLVAR length puts each decimal digit of the byte count under an F, so 12 bytes give
        // F1 F2.
        assertEquals("F1F2", Helper.calcLLVARLength(repeat("00", 12)));
    }

    @Test
    public void statusInformationIsParsedIntoTheResponse() throws Exception {
        // After result code 2700 come: tag 04 amount; tag 22 PAN as LLVAR F0F8 (eight bytes,
        // sixteen digits); tag 29 terminal id in four bytes; tag 87 receipt number in two bytes;
        // tag 8B brand as LLVAR F0F4 over four ASCII bytes; and a nine-byte TLV container holding
        // 1F24 and 1F12.
        String data = "2700" + "04000000001250" + "22F0F84111111111111111" + "2900312345" + "870007"
                + "8BF0F4" + hex("VISA") + "0609" + "1F24024142" + "1F120102";
        // The 040F header and a length from calcAPDULength wrap the data as a terminal answer.
        // parse returns the response itself, so the calls chain.
        ZVTResponse r = new ZVTResponse().parse(Helper.hexStringToByteArray("040F" + Helper.calcAPDULength(data) + data));
        assertTrue(r.isOk());
        assertEquals(12.5, r.getAmount(), 0.0);
        assertEquals("4111111111111111", r.getPAN());
        // BCD fields come back as digit strings that keep their leading zeros, such as 00312345
        // and 0007.
        assertEquals("00312345", r.getTerminal());
        assertEquals("0007", r.getReceiptNo());
        assertEquals("VISA", r.getBrand());
        assertEquals("AB", r.getReference());
        // Tag 1F12 with value 02 is what marks this answer as contactless.
        assertTrue(r.isContactless());
        assertFalse(r.isSignature());
    }

    @Test
    public void efInfoFieldIsReadUnderCodeAFAndTheFieldsAfterItToo() throws Exception {
        // AF has a three-digit LLLVAR length F0F0F2, so the two bytes ABCD are taken as its
        // content. Parsing must then go on to the result code and the amount.
        String data = "AF" + "F0F0F2" + "ABCD" + "2700" + "04000000000500";
        ZVTResponse r = new ZVTResponse().parse(Helper.hexStringToByteArray("040F" + Helper.calcAPDULength(data) + data));
        assertTrue(r.isOk());
        assertEquals(5.0, r.getAmount(), 0.0);
    }

    @Test
    public void intermediateStatusIsToldApartFromStatusInformationAndCompletion() throws Exception {
        // 04FF with length 01 and one data byte is intermediate status, not status information.
        ZVTResponse r = new ZVTResponse().parse(Helper.hexStringToByteArray("04FF010A"));
        assertTrue(r.isIntermediateStatusInformation());
        assertFalse(r.isStatusInformation());
        // The same object then parses the completion 060F00, and the intermediate flag must not
        // carry over from the earlier answer.
        r.parse(Helper.hexStringToByteArray("060F00"));
        assertFalse(r.isIntermediateStatusInformation());
        // 040F with a result-code field is status information and does not count as intermediate.
        assertFalse(new ZVTResponse().parse(Helper.hexStringToByteArray("040F022700")).isIntermediateStatusInformation());
    }

    @Test
    public void abortAndNegativeCompletionCarryTheirResultCode() throws Exception {
        // The 061E abort carries its result code, 6C, as its only data byte.
        ZVTResponse abort = new ZVTResponse().parse(Helper.hexStringToByteArray("061E016C"));
        assertFalse(abort.isOk());
        assertTrue(abort.isAbortMessage());
        assertEquals("6C", abort.getResponseCode());
        // 84 83 00 is a negative completion: result code 83 sits in the second header byte and the
        // length is zero.
        ZVTResponse refused = new ZVTResponse().parse(Helper.hexStringToByteArray("848300"));
        assertFalse(refused.isOk());
        assertEquals("83", refused.getResponseCode());
        assertEquals("function not possible", refused.getResponseText());
    }

    @Test(expected = ECRException.class)
    public void truncatedFieldIsRefused() throws Exception {
        // Length 03 leaves two bytes after tag 04, but the amount needs six, so parse must throw
        // instead of reading past the end.
        new ZVTResponse().parse(Helper.hexStringToByteArray("040F03040000"));
    }

    @Test
    public void printTextBlockBecomesTheReceiptOfItsType() throws Exception {
        // Each text line is tag 07 with length 05 and five ASCII bytes. The trailing 090181 adds
        // no text to the receipt.
        String lines = "0705" + hex("Hello") + "0705" + hex("World") + "090181";
        // 1F07 with the single byte 02 selects the customer receipt, and tag 25 holds the lines.
        String customer = "1F070102" + "25" + Helper.calcTLVLength(lines) + lines;
        // The lines sit in a TLV container 06 inside a 06D3 print text block. They are joined with
        // a newline, and the receipt type that was not sent stays empty.
        String block = "06" + Helper.calcTLVLength(customer) + customer;
        ZVTResponse r = new ZVTResponse().parse(Helper.hexStringToByteArray("06D3" + Helper.calcAPDULength(block) + block));
        assertEquals("Hello\nWorld", r.getCustomerReceipt());
        assertEquals("", r.getMerchantReceipt());

        // Changing only the receipt-type byte to 01 makes the same lines the merchant receipt.
        String merchant = customer.replace("1F070102", "1F070101");
        block = "06" + Helper.calcTLVLength(merchant) + merchant;
        r = new ZVTResponse().parse(Helper.hexStringToByteArray("06D3" + Helper.calcAPDULength(block) + block));
        assertEquals("Hello\nWorld", r.getMerchantReceipt());
    }

    @Test
    public void silentTerminalTimesOutAfterTimeout3() throws Exception {
        // The socket never accepts, but the connection still completes in its backlog. The client
        // connects and then waits for an answer that never comes.
        try (ServerSocket silent = new ServerSocket(0)) {
            ZVTClient client = new ZVTClient("127.0.0.1", silent.getLocalPort(), 300, 300);
            long start = System.currentTimeMillis();
            try {
                client.status();
                fail("no answer must fail");
            } catch (ECRException e) {
                assertTrue(e.getMessage().startsWith("Timeout"));
            }
            // Both timeouts are 300 ms, so this bound shows the client stops on its own timeout.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void unreachableTerminalFailsTheCommand() throws Exception {
        int port;
        // Binding port 0 and closing it at once gives a local port with no listener, so the
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try {
            new ZVTClient("127.0.0.1", port, 300, 300).status();
            fail("no terminal must fail");
        } catch (ECRException e) {
            assertTrue(e.getMessage().contains("connect"));
        }
    }

    @Test
    public void voucherPayIsSentInTheCurrencyAskedFor() throws Exception {
        ApplicationLayer.setCurrencyName("EUR");
        try (ServerSocket terminal = new ServerSocket(0)) {
            try {
                // The socket never answers, so the call fails. The request stays in the backlog
                // and is read after the failure.
                new ZVTClient("127.0.0.1", terminal.getLocalPort(), 300, 300).voucherPay("1", "CHF", 5.0, "", 1);
                fail("no answer must fail");
            } catch (ECRException e) {
                // the terminal only takes the request in
            }
            try (Socket request = terminal.accept()) {
                // readAllBytes reads to the end of the stream, so it returns only after the
                // client's side has ended it, holding every byte sent.
                String sent = Helper.byteArrayToHex(request.getInputStream().readAllBytes());
                // The BCD amount for 5.0 must be followed by 0756 for CHF, not the 0978 of the EUR
                // set above.
                assertTrue(sent, sent.contains("04000000000500" + "490756"));
            }
        } finally {
            // The currency name is static, so it is put back to EUR for the tests that follow.
            ApplicationLayer.setCurrencyName("EUR");
        }
    }

    /** What ECRBase.send gets back over SSL from 127.0.0.1, whose trusted certificate names san. */
    private static String sendOverSsl(String san) throws Exception {
        File file = File.createTempFile("terminal", ".p12");
        // The empty temp file is deleted so that keytool creates the PKCS12 keystore at that path
        // itself.
        file.delete();
        // The JDK's keytool generates an RSA key pair with a self-signed certificate whose subject
        // alternative name is san.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "pt",
                "-dname", "CN=terminal", "-ext", "SAN=" + san).redirectErrorStream(true).start();
        // Output is drained before waitFor so that keytool cannot block on a full pipe. Exit code
        // 0 means the keystore was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "secret".toCharArray());
        }
        file.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // The server presents the generated key, and the client trusts only that one certificate.
        // Trust therefore holds in both calls, and only the name in the certificate differs.
        server.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("pt", keys.getCertificate("pt"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Bound to the loopback address on a free port, with a backlog of one.
        try (ServerSocket terminal = server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one connection and answers pong. If the client drops the handshake, the
            // exception is swallowed and the thread ends.
            new Thread(() -> {
                try (Socket s = terminal.accept()) {
                    s.getOutputStream().write("pong\n".getBytes());
                } catch (Exception e) {
                    // a refused handshake ends the connection
                }
            }).start();
            // An anonymous subclass reaches sslflag, setSSLSocketFactory and send. The 5000 ms
            // timeout leaves time for the handshake.
            var ecr = new ZVTClient("127.0.0.1", terminal.getLocalPort(), 300, 5000) {
                String ping() {
                    sslflag = true;
                    setSSLSocketFactory(client.getSocketFactory());
                    try {
                        return send("ping\n", "127.0.0.1", terminal.getLocalPort());
                    } catch (Exception e) {
                        // A failure is returned as its class's simple name so the test can compare
                        // it as a string.
                        return e.getClass().getSimpleName();
                    }
                }
            };
            return ecr.ping();
        }
    }

    @Test
    public void sslAcceptsOnlyACertificateThatNamesTheTerminalHost() throws Exception {
        assertEquals("pong", sendOverSsl("IP:127.0.0.1"));
        assertEquals(ECRCommunicationException.class.getSimpleName(), sendOverSsl("DNS:other.example"));
    }

    @Test
    public void purchaseInputIsCheckedBeforeAnythingIsSent() {
        // Each call must be stopped by its input check, so port 1 is never reached. The four
        // messages are collected and checked together.
        ZVTClient client = new ZVTClient("127.0.0.1", 1, 300, 300);
        String[] refused = new String[4];
        try { client.purchase(0.0); } catch (Exception e) { refused[0] = e.getMessage(); }
        // A cashback of 20.0 above the amount of 10.0 is refused.
        try { client.purchase(10.0, "", 20.0); } catch (Exception e) { refused[1] = e.getMessage(); }
        // A 21-character reference is one over the limit.
        try { client.purchase(10.0, repeat("A", 21)); } catch (Exception e) { refused[2] = e.getMessage(); }
        try { client.purchase(10.0, 101); } catch (Exception e) { refused[3] = e.getMessage(); }
        assertEquals("Amount can not be null.", refused[0]);
        assertEquals("Amount can not be smaller than cashback", refused[1]);
        assertTrue(refused[2].startsWith("A maximum of 20"));
        assertEquals("Provided age not supported.", refused[3]);
    }

    @Test
    public void referenceAllowsTwentyListedCharacters() {
        // The empty reference passes, as do letters, digits and - / # . ( ). Twenty characters is
        // the most allowed, and a space fails.
        assertTrue(StringHelper.checkReference(""));
        assertTrue(StringHelper.checkReference("INV-2024/07#1.(x)"));
        assertTrue(StringHelper.checkReference(repeat("9", 20)));
        assertFalse(StringHelper.checkReference(repeat("9", 21)));
        assertFalse(StringHelper.checkReference("a b"));
    }

    @Test
    public void serialFrameDoublesDleAndEndsWithDleEtxAndCrc() {
        // getCommand frames APDU 061000 for the serial line, where the data byte 10 equals DLE.
        String frame = new SerialTransportLayer(new ArrayList<>(), "COM1", 9600, 2, 300, 300, 0).getCommand("061000");
        // The frame opens with DLE STX (10 02), carries the data with that DLE doubled (06 10 10
        // 00), and closes with DLE ETX (10 03).
        assertTrue(frame, frame.startsWith("1002" + "061010" + "00" + "1003"));
        // Twenty hex digits: four for DLE STX, eight for the stuffed data, four for DLE ETX and
        // four for a two-byte CRC whose value is not checked.
        assertEquals(4 + 8 + 4 + 4, frame.length());
    }

    @Test
    public void loggerSetLaterReachesLoggersTakenEarlier() {
        // This logger is fetched before the proxy is installed, yet its call must still reach the
        // proxy.
        ILogger taken = LogManager.getLogger();
        List<Object> seen = new ArrayList<>();
        // The proxy records each call as its method name and first argument.
        LogManager.setLogger((ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(),
                new Class<?>[] { ILogger.class }, (proxy, method, args) -> seen.add(method.getName() + ":" + args[0])));
        try {
            taken.warn("late");
        } finally {
            // null is set back so the proxy does not stay installed for other tests.
            LogManager.setLogger(null);
        }
        assertEquals("[warn:late]", seen.toString());
    }
}
