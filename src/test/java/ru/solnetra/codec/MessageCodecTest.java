/*
 * Checks MessageCodec's framing by encoding three messages, joining their bytes, and feeding them
 * in every block size from 1 to the whole length; each run must yield exactly the three original
 * messages, byte for byte. Data whose first byte is not FS must be refused.
 */
package ru.solnetra.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.common.io.ByteStreams;
import ru.solnetra.net.packet.CommandRequest;
import ru.solnetra.net.packet.RecordDelete;
import ru.solnetra.net.packet.UnsubscribeRequest;

public class MessageCodecTest {

	@Test
	public void cutsMessagesFedInAnyBlockSize() throws Exception {
		List<byte[]> messages = Arrays.asList(
				new UnsubscribeRequest("Q").toBytes(),
				new CommandRequest(55, "niapijava", "1.0.0.9").toBytes(),
				new RecordDelete("QUOTES", 12345L).toBytes());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (byte[] m : messages) stream.write(m);
		byte[] all = stream.toByteArray();
		// For example, with 20 bytes and blockSize 7, the feeds are bytes 0-6, 7-13 and 14-19, the
		// last block cut short by Math.min.
		for (int blockSize = 1; blockSize <= all.length; blockSize++) {
			// A fresh codec for each size keeps partial data from one run out of the next.
			MessageCodec codec = new MessageCodec();
			List<byte[]> got = new ArrayList<byte[]>();
			for (int from = 0; from < all.length; from += blockSize) {
				codec.feed(Arrays.copyOfRange(all, from, Math.min(all.length, from + blockSize)));
				// Messages are drained after every feed, since one block can complete none, one or
				// several messages.
				InputStream next;
				while ((next = codec.nextMessage()) != null) got.add(ByteStreams.toByteArray(next));
			}
			assertEquals("block size " + blockSize, messages.size(), got.size());
			for (int i = 0; i < got.size(); i++) assertArrayEquals("block size " + blockSize, messages.get(i), got.get(i));
		}
	}

	@Test(expected = RuntimeException.class)
	public void refusesDataThatDoesNotStartWithFs() {
		MessageCodec codec = new MessageCodec();
		codec.feed("100\u001d50\u001c".getBytes());
		codec.nextMessage();
	}
}
