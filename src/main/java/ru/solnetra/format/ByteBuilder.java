package ru.solnetra.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * OutputStream, накапливающий байты в расширяемом массиве
 */
public class ByteBuilder extends OutputStream {
	protected byte[] buf;
	protected int size;

	public ByteBuilder() {
		this(32);
	}

	/**
	 * @param capacity the initial capacity, &gt;= 0
	 * @exception IllegalArgumentException if capacity &lt; 0
	 */
	public ByteBuilder(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("Negative initial size: "
					+ capacity);
		}
		buf = new byte[capacity];
	}


	@Override
	public void write(int b) {
		int newcount = size + 1;
		if (newcount > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
		}
		buf[size] = (byte)b;
		size = newcount;
	}

	@Override
	public void write(byte c[], int off, int len) {
		if ((off < 0) || (off > c.length) || (len < 0) ||
				((off + len) > c.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		int newcount = size + len;
		if (newcount > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
		}
		System.arraycopy(c, off, buf, size, len);
		size = newcount;
	}

	public void reset() {
		size = 0;
	}

	/**
	 * Creates a newly allocated byte array. Its size is the current
	 * size of this output stream and the valid contents of the buffer
	 * have been copied into it.
	 *
	 * @return  the current contents of this output stream, as a byte array.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(buf, size);
	}

	@Override
	public String toString() {
		return new String(buf, 0, size);
	}

	@Override
	public void close() throws IOException {
		// Do nothing
	}
}
