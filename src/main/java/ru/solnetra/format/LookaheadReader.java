package ru.solnetra.format;

import java.io.IOException;
import java.io.Reader;

/**
 * Ring buffer of characters already read from the reader but not yet passed by advance.
 */
public class LookaheadReader {

	private Reader reader;
	private int maxLookahead;

	private char[] buffer;
	// head указывает на текущий читаемый символ, всё после head -- lookahead
	private int head = 0;
	// сколько доступно в буфере символов (за позицией головы), читать нельзя дальше
	private int count = 0;

	public LookaheadReader(Reader reader, int maxLookahead) {
		this.reader = reader;
		this.maxLookahead = maxLookahead;
		// At least 8192 chars and never less than maxLookahead, so a full lookahead fits.
		this.buffer = new char[Math.max(maxLookahead, 8 * 1024)];
	}
	
	/**
	 * The text is preloaded whole and the reader always reports end of stream, so peeking past the
	 * text returns -1.
	 */
	public LookaheadReader(String text, int maxLookahead) {
		this.reader = new Reader() {
			@Override public int read(char[] cbuf, int off, int len) throws IOException { return -1; }
			@Override public void close() throws IOException { }
		};
		this.maxLookahead = maxLookahead;
		this.buffer = text.toCharArray();
		count = text.length();
	}


	// идёт к следующему символу
	public void advance() throws IOException {
		if (count > 0) {
			if (head + 1 < buffer.length) {
				head++;
			} else {
				head = 0;
			}
			count--;
		} else {
			// буфер пуст, пропускаем следующий символ потока
			reader.read();
		}
	}

	// возвращает n-ный символ, читая в буфер если позволяет maxLookahead / -1 если поток закончился раньше
	public int peek(int n) throws IOException {
		// n counts from 1: peek(1) is the char at head.
		if (n > maxLookahead) {
			throw new RuntimeException("lookahead is more than maximum");
		}
		while (n > count) {
			// 0   head  tail   buffer.length
			// ...xxxxoooooo...
			// 0   tail  head   buffer.length
			// xxx...oooooooxxx
			int tail = (head + count) % buffer.length;
			int before = count;
			// Free space may wrap around: fill tail..end first, then 0..head.
			if (tail >= head) {
				int read = reader.read(buffer, tail, buffer.length - tail);
				if (read > 0) {
					count += read;
					if (n > count) {
						// buffer is still not long enough to hold lookahead
						// read to head of the buffer
						int readAtStart = reader.read(buffer, 0, head);
						if (readAtStart > 0) {
							count += readAtStart;
						}
					}
				}
			} else {
				int read = reader.read(buffer, tail, head - tail);
				if (read > 0) {
					count += read;
				}
			}
			if (count == before) {
				// nothing more could be read, the stream hit the end
				return -1;
			}
		}
		if (n == 1) {
			return buffer[head];
		} else {
			// Example: buffer length 8, head 6, n 4 gives index 9 % 8 = 1.
			return buffer[(head + n - 1) % buffer.length];
		}
	}

}
