package at.elteren.ControlParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the SmartPOS device service: a 4-byte big-endian length of the body, then the body:
 * the message type (2 bytes, big-endian) and each parameter as its 4-byte big-endian length and its
 * bytes. A reply's type is the request's with 0x0100 set.
 */
public class Command {
	public final short messageType;
	private final List<byte[]> params = new ArrayList<>();

	public Command(short messageType) {
		this.messageType = messageType;
	}

	/**
	 * Parses a whole frame, length prefix included. A frame that is shorter than its prefix or its
	 * parameter lengths announce throws IllegalArgumentException.
	 */
	public Command(byte[] frame) {
		ByteBuffer buf = ByteBuffer.wrap(frame);
		try {
			int size = buf.getInt();
			if (size < 2 || size > buf.remaining()) {
				throw new IllegalArgumentException("frame of " + frame.length + " bytes announces " + size);
			}
			buf.limit(4 + size);
			messageType = buf.getShort();
			while (buf.hasRemaining()) {
				int len = buf.getInt();
				if (len < 0 || len > buf.remaining()) {
					throw new IllegalArgumentException("parameter of " + len + " bytes");
				}
				byte[] p = new byte[len];
				buf.get(p);
				params.add(p);
			}
		} catch (java.nio.BufferUnderflowException e) {
			throw new IllegalArgumentException("truncated frame", e);
		}
	}

	public void addParam(byte[] param) {
		params.add(param == null ? new byte[0] : param);
	}

	/** The parameter at index, or null where the frame holds fewer. */
	public byte[] getParam(int index) {
		return index >= 0 && index < params.size() ? params.get(index) : null;
	}

	public byte[] toByteArray() {
		int size = 2;
		for (byte[] p : params) {
			size += 4 + p.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(4 + size);
		buf.putInt(size);
		buf.putShort(messageType);
		for (byte[] p : params) {
			buf.putInt(p.length);
			buf.put(p);
		}
		return buf.array();
	}
}
