package standin.smartpos;

import at.evronix.helper.TestCards;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.LoopbackServer;

/**
 * Stands in for the SmartPOS payment app: a TCP server on 127.0.0.1 (setting paymentapp.port, 9990
 * where the library's PaymentService connects by default; 0 takes a free port, printed) that reads
 * each 508-character request (a 4-digit length counting itself, then ID, message type, date, ...)
 * and answers in the response layout the library reads, from the request's own values: its ID and
 * date, the amount (TOTAL= with the request's ECR data) and currency on the receipts, the trace
 * number, authorisation and receipt number it issues. Sale (0001), sale with tip (0907 with
 * TIP=n;), refund (0011) and cancellation (0013, the trace number in the card number field, amount
 * equal to the original's) send the merchant receipt in a status message (5747) and then the
 * response (0002) with the customer receipt; reconciliation (0033) answers RECON_DATA={...} of the
 * transactions since the last one; scan (7363, 7364) answers SCAN={...} with the barcode presented
 * (setting paymentapp.barcode or presentBarcode), connection status (2667) answers ready, abort
 * (0017) finds nothing in progress. The card is paymentapp.card, a TestCards name (VISA at first).
 * What the request gets wrong is refused with a response code other than 0000.
 */
public final class PaymentApp extends LoopbackServer {

    /** Request field widths, in the order MessageBuilder lays them out after the length. */
    private static final int[] REQUEST = {20, 4, 14, 2, 40, 4, 11, 3, 8, 20, 39, 13, 9, 1, 8, 250, 2, 3, 2, 1, 50};
    private static final int ID = 0, TYPE = 1, DATE = 2, CARD = 4, AMOUNT = 6, CURRENCY = 7, TERMINAL = 8, ECR = 15;
    /** Response field widths after the length: ID, type, date, authorisation, code, text, ... fee. */
    private static final int[] RESPONSE = {20, 4, 14, 9, 4, 80, 2, 40, 40, 15, 12, 9, 20, 6, 6, 3, 250, 20, 20, 20, 25, 50, 100, 100, 100, 20};

    private final TestCards card = TestCards.valueOf(System.getProperty("paymentapp.card", "VISA"));
    private String barcode = System.getProperty("paymentapp.barcode");

    private int trace, receipt, reconciliations;
    /** The transactions since the last reconciliation. */
    private final List<Booking> journal = new ArrayList<>();

    private static final class Booking {
        String id, type;
        int stan, receiptNum;
        long amount, tip;
        boolean cancelled;
    }

    public PaymentApp(int port) throws IOException {
        super("SmartPOS payment app", port);
        start();
    }

    /** The port setting paymentapp.port, 9990 where unset. */
    public static int portSetting() {
        return Integer.getInteger("paymentapp.port", 9990);
    }

    /** The barcode the next scan reads. */
    public synchronized void presentBarcode(String code) {
        barcode = code;
    }

    @Override
    protected void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] prefix = new byte[4];
            while (running) {
                in.readFully(prefix);
                int length = Integer.parseInt(new String(prefix, StandardCharsets.US_ASCII));
                byte[] body = new byte[Math.max(0, length - 4)];
                in.readFully(body);
                for (String message : answer(new String(prefix, StandardCharsets.ISO_8859_1) + new String(body, StandardCharsets.ISO_8859_1))) {
                    out.write(message.getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } catch (IOException | NumberFormatException e) {
            // the client closed the connection or sent no length
        }
    }

    /** The request's fields, trimmed. */
    private static String[] fields(String request) {
        String[] f = new String[REQUEST.length];
        int pos = 4;
        for (int i = 0; i < REQUEST.length; i++) {
            f[i] = request.substring(pos, pos + REQUEST[i]).trim();
            pos += REQUEST[i];
        }
        return f;
    }

    synchronized List<String> answer(String request) {
        List<String> out = new ArrayList<>();
        if (request.length() != 508) {
            out.add(response(new String[RESPONSE.length], "1001", "INVALID MESSAGE LENGTH " + request.length(), ""));
            return out;
        }
        String[] rq = fields(request);
        String[] r = new String[RESPONSE.length];
        r[0] = request.substring(4, 24);
        r[2] = rq[DATE];
        if (!rq[DATE].matches("\\d{14}")) {
            out.add(response(r, "1006", "INVALID DATE", ""));
            return out;
        }
        switch (rq[TYPE]) {
            case "0001": case "0907": case "0011": case "0013":
                payment(rq, r, out);
                break;
            case "0033":
                out.add(response(r, "0000", "RECONCILIATION DONE", "RECON_DATA=" + reconcile()));
                break;
            case "7363": case "7364":
                if (barcode == null || barcode.isEmpty()) {
                    out.add(response(r, "1005", "NO BARCODE", ""));
                } else {
                    out.add(response(r, "0000", "SCANNED", "SCAN={" + barcode + "}"));
                    barcode = null;
                }
                break;
            case "2667":
                out.add(response(r, "0000", "READY", ""));
                break;
            case "0017":
                out.add(response(r, "0702", "NO TRANSACTION IN PROGRESS", ""));
                break;
            default:
                out.add(response(r, "1001", "INVALID MESSAGE TYPE " + rq[TYPE], ""));
        }
        return out;
    }

    private void payment(String[] rq, String[] r, List<String> out) {
        String type = rq[TYPE];
        long amount, tip = 0;
        if (!rq[AMOUNT].matches("\\d{1,11}") || (amount = Long.parseLong(rq[AMOUNT])) <= 0) {
            out.add(response(r, "1002", "INVALID AMOUNT", ""));
            return;
        }
        if (!rq[CURRENCY].matches("[A-Z]{3}")) {
            out.add(response(r, "1003", "INVALID CURRENCY", ""));
            return;
        }
        if (type.equals("0907")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("TIP=(\\d{1,11});").matcher(rq[ECR]);
            if (!m.find() || (tip = Long.parseLong(m.group(1))) > amount) {
                out.add(response(r, "1002", "INVALID TIP", ""));
                return;
            }
        }
        Booking original = null;
        if (type.equals("0013")) {
            for (Booking b : journal) {
                if (!b.cancelled && !b.type.equals("0013") && String.valueOf(b.stan).equals(rq[CARD].replaceFirst("^0+", ""))) {
                    original = b;
                }
            }
            if (original == null) {
                out.add(response(r, "1004", "ORIGINAL TRANSACTION NOT FOUND", ""));
                return;
            }
            if (original.amount != amount) {
                out.add(response(r, "1002", "AMOUNT DIFFERS FROM THE ORIGINAL", ""));
                return;
            }
            original.cancelled = true;
            r[12] = original.id;
            r[14] = String.format("%06d", original.stan);
        }
        Booking b = new Booking();
        b.id = rq[ID];
        b.type = type;
        b.stan = ++trace;
        b.receiptNum = ++receipt;
        b.amount = amount;
        b.tip = tip;
        journal.add(b);

        r[3] = String.format("%06d", b.stan * 7 % 1000000);
        r[6] = type.equals("0013") ? "N" : "L";
        r[7] = card.getPan().substring(0, 6) + "******" + card.getPan().substring(card.getPan().length() - 4);
        r[8] = card.getBrand();
        r[9] = rq[TERMINAL];
        r[11] = String.valueOf(b.receiptNum);
        r[13] = String.format("%06d", b.stan);
        r[16] = rq[ECR] + "TOTAL=" + amount + ";";
        String title = type.equals("0011") ? "REFUND" : type.equals("0013") ? "CANCELLATION" : "SALE";
        String text = title + "\n" + card.getBrand() + " " + r[7] + "\n"
                + (tip > 0 ? "TIP " + rq[CURRENCY] + " " + decimal(tip) + "\n" : "")
                + "TOTAL " + rq[CURRENCY] + " " + decimal(amount) + "\n"
                + "TRACE " + r[13] + " AUTH " + r[3] + " RECEIPT " + r[11] + "\nTX " + b.id + "\n";
        String[] status = r.clone();
        status[1] = "5747";
        out.add(response(status, "0000", "PRINTING", "MERCHANT_RECEIPT={" + text + "MERCHANT COPY}"));
        out.add(response(r, "0000", "APPROVED", "CUSTOMER_RECEIPT={" + text + "CUSTOMER COPY}"));
    }

    /** The totals by card of the transactions since the last reconciliation, then a new period. */
    private String reconcile() {
        Map<String, long[]> byCard = new LinkedHashMap<>();
        long[] sum = new long[6];
        int from = 0, to = 0;
        for (Booking b : journal) {
            from = from == 0 ? b.receiptNum : from;
            to = b.receiptNum;
            if (b.cancelled || b.type.equals("0013")) continue;
            long[] t = byCard.computeIfAbsent(card.getBrand() + ":" + card.getAppID(), k -> new long[6]);
            boolean credit = b.type.equals("0011");
            long[] add = credit ? new long[] {0, 0, 0, 0, 1, b.amount} : new long[] {1, b.amount - b.tip, b.tip, b.amount, 0, 0};
            for (int i = 0; i < 6; i++) {
                t[i] += add[i];
                sum[i] += add[i];
            }
        }
        StringBuilder json = new StringBuilder("{\"CBD\":[");
        String[] keys = {"DC", "DA", "TA", "DT", "CC", "CT"};
        for (Map.Entry<String, long[]> e : byCard.entrySet()) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"CB\":\"").append(e.getKey()).append('"');
            for (int i = 0; i < 6; i++) json.append(",\"").append(keys[i]).append("\":").append(e.getValue()[i]);
            json.append('}');
        }
        json.append(']');
        for (int i = 0; i < 6; i++) json.append(",\"").append(keys[i]).append("S\":").append(sum[i]);
        json.append(",\"RTN\":").append(++reconciliations).append(",\"FRN\":").append(from).append(",\"TRN\":").append(to).append('}');
        journal.clear();
        return json.toString();
    }

    private static String decimal(long minor) {
        return String.format("%d.%02d", minor / 100, minor % 100);
    }

    /** One message: the fixed fields padded to their widths, then the extras with their length. */
    private static String response(String[] r, String code, String text, String extras) {
        r[4] = code;
        r[5] = text;
        if (r[1] == null) r[1] = "0002";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < RESPONSE.length; i++) {
            String v = r[i] == null ? "" : r[i];
            sb.append(String.format("%-" + RESPONSE[i] + "s", v.length() > RESPONSE[i] ? v.substring(0, RESPONSE[i]) : v));
        }
        sb.append(String.format("%04d", extras.length() + 4)).append(extras);
        return String.format("%04d", sb.length() + 4) + sb;
    }

}
