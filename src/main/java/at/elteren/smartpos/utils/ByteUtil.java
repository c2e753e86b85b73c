package at.elteren.smartpos.utils;

/**
 * Byte helpers of the card reader.
 */
public class ByteUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Two lower-case hex digits a byte, no separator: {0x0A, (byte) 0xFF} gives "0aff"; null gives "". */
	public static String bytes2HexStr_2(byte[] data) {
		if (data == null) return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
