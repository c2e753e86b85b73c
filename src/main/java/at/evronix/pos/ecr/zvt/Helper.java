package at.evronix.pos.ecr.zvt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions of the ZVT layer: hex text and bytes, BCD amounts, the length fields of APDUs,
 * LLVAR and TLV data, and receipt text lines.
 */
public final class Helper {

    private static final Charset CP437 = Charset.forName("IBM437");

    private Helper() {
    }

    public static int getUnsignedByte(byte b) {
        return b & 0xFF;
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] byteListToByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        int i = 0;
        for (Byte b : list) {
            bytes[i++] = b;
        }
        return bytes;
    }

    /** The bytes of the hex text read as ISO-8859-1 characters. */
    public static String hexToASCII(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
    }

    public static String byteArrayToCP437(byte[] bytes) {
        return new String(bytes, CP437);
    }

    /** The text's bytes in code page 437, or ISO-8859-1 when cp437 is false. */
    public static byte[] decodeString(String text, boolean cp437) {
        return text.getBytes(cp437 ? CP437 : StandardCharsets.ISO_8859_1);
    }

    public static List<byte[]> decodeReceipt(List<String> lines, boolean cp437) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (String line : lines) {
            result.add(decodeString(line, cp437));
        }
        return result;
    }

    /** The receipt's lines joined by line feeds; the bytes are read as ISO-8859-1. */
    public static String encodeReceipt(List<byte[]> lines) {
        return encodeReceipt(lines, false);
    }

    /** The receipt's lines joined by line feeds; the bytes are read as code page 437 if cp437. */
    public static String encodeReceipt(List<byte[]> lines, boolean cp437) {
        StringBuilder sb = new StringBuilder();
        for (byte[] line : lines) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(new String(line, cp437 ? CP437 : StandardCharsets.ISO_8859_1));
        }
        return sb.toString();
    }

    /** An amount as the 6 byte BCD of its cents, e.g. 12.5 gives "000000001250". */
    public static String getBCDAmount(double amount) {
        return String.format("%012d", Math.round(amount * 100));
    }

    /** The same as {@link #getBCDAmount(double)}. */
    public static String doubleToBCDAmount(double amount) {
        return getBCDAmount(amount);
    }

    /** A BCD amount in cents back to the amount, e.g. "000000001250" gives 12.5. */
    public static double BCDAmountToDouble(String bcd) {
        return Long.parseLong(bcd) / 100.0;
    }

    /**
     * The length field of an APDU for the given data (hex): one byte, or FF and two bytes, low byte
     * first, from 255 bytes on.
     */
    public static String calcAPDULength(String hexData) {
        int n = hexData.length() / 2;
        if (n < 0xFF) {
            return String.format("%02X", n);
        }
        return String.format("FF%02X%02X", n & 0xFF, n >> 8);
    }

    /** The LLVAR length of the given data (hex): two digits, each as F0 to F9. */
    public static String calcLLVARLength(String hexData) {
        String digits = String.format("%02d", hexData.length() / 2);
        return "F" + digits.charAt(0) + "F" + digits.charAt(1);
    }

    /** The BER-TLV length of the given data (hex): one byte below 0x80, else 81 xx or 82 xxxx. */
    public static String calcTLVLength(String hexData) {
        int n = hexData.length() / 2;
        if (n < 0x80) {
            return String.format("%02X", n);
        }
        if (n <= 0xFF) {
            return String.format("81%02X", n);
        }
        return String.format("82%04X", n);
    }
}
