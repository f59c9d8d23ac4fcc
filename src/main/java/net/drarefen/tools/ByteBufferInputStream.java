/*
 * Presents a ByteBuffer as an InputStream by reading through the buffer's own position, so each
 * read advances that position and the bytes are consumed from the buffer itself.
 */
package net.drarefen.tools;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a ByteBuffer.
 */
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		// Masking with 0xFF turns the signed byte into 0..255, so byte -1 reads as 255 and stays
		// distinct from the end marker -1.
		return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) {
		// A zero-length request returns 0 even at the end, as the InputStream contract requires.
		if (length == 0)
			return 0;
		if (!buffer.hasRemaining())
			return -1;
		final int count = Math.min(length, buffer.remaining());
		buffer.get(bytes, offset, count);
		return count;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
