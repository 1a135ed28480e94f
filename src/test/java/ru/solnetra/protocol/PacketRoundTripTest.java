/*
 * Checks the protocol in four ways. Every message type is written with toBytes and read back
 * through MessageParser into an object of the same class whose public instance fields are deeply
 * equal. A frame with an unrecognised code gives UnknownMessage without disturbing the frame after
 * it. LookaheadReader keeps reading when its source hands over fewer characters than asked. A
 * condition sign outside the known set makes parsing throw MessageParseException.
 */
package ru.solnetra.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;

import ru.solnetra.format.LookaheadReader;
import ru.solnetra.net.packet.*;

public class PacketRoundTripTest {

	/**
	 * Key 2 is left out and key 3 maps to an empty string, so the round trip covers gaps in field
	 * numbers and empty values; the Cyrillic value covers non-ASCII text.
	 */
	private static final Map<Integer, String> ROW = new HashMap<Integer, String>();
	static {
		ROW.put(0, "17");
		ROW.put(1, "Цена");
		ROW.put(3, "");
	}
	/**
	 * The second row is an immutable singleton map; Map.equals compares entries only, so the
	 * parsed map may be of any Map type.
	 */
	private static final List<Map<Integer, String>> ROWS = Arrays.asList(ROW, Collections.singletonMap(2, "x"));
	private static final List<Integer> IDS = Arrays.asList(0, 3, 12);
	private static final List<FieldCondition> CONDITIONS = Arrays.asList(
			new FieldCondition(1, '=', "ALL"), new FieldCondition(2, '!', "000000.00"), new FieldCondition(4, ']', "-5"));
	private static final List<FieldCondition> EQUALS = Arrays.asList(new FieldCondition(1, '=', "A"), new FieldCondition(7, '=', "b"));

	@Test
	public void everyPacketParsesBackAsItself() throws Exception {
		Map<Integer, Map<Integer, String>> grouped = new HashMap<Integer, Map<Integer, String>>();
		grouped.put(5, ROW);
		// Several types appear twice, once with the optional part null and once set (RecordInsert,
		// OptionalRecordRequest, OptionalValueRequest), so both encodings are parsed; the
		// AddressedMessage payload itself holds GS, RS and US separator characters.
		ProtocolMessage[] packets = {
			new RecordDelete("QUOTES", 42L),
			new RecordInsert("QUOTES", null, ROW),
			new RecordInsert("QUOTES", 999L, ROW),
			new RecordUpdate("QUOTES", 7L, ROW),
			new TableClear("QUOTES"),
			new RecordPartInsert("QUOTES", 8L, ROW),
			new CommandRequest(1, "login", "пароль"),
			new CommandRequest(1000),
			new StatusMessage(2, "bad password"),
			new OptionalRecordRequest("QUOTES", 5L),
			new OptionalRecordRequest("QUOTES", null),
			new PlainRequest("QUOTES"),
			new UnsubscribeRequest("QUOTES"),
			new ConditionalFilterRequest("CATALOG", "0", IDS, CONDITIONS, false),
			new ListFilterRequest("QUOTES", IDS, EQUALS),
			new SubscribeRequest("QUOTES"),
			new FilterViewRequest("QUOTES", IDS),
			new AddFilterRequest("QUOTES", 3, 11, "OR", new FieldCondition(2, '<', "10")),
			new DeleteFilterRequest("QUOTES", 3),
			new OptionalValueRequest("QUOTES", null, 9),
			new OptionalValueRequest("QUOTES", "text", 10),
			new SliceRequest("QUOTES", "12", IDS, CONDITIONS),
			new StatusMessage(50, "3"),
			new MapListRequest("QUOTES", ROWS),
			new GroupedMapRequest("QUOTES", grouped),
			new UnsubscribeReply("QUOTES"),
			new MapListAltRequest("QUOTES", ROWS),
			new SubscribeReply("QUOTES"),
			new DataReply("QUOTES", "12", ROWS, false),
			new FilterViewReply("QUOTES", IDS),
			new AddFilterReply("QUOTES", 4, 12, "AND", new FieldCondition(1, '[', "z")),
			new SliceReply("QUOTES", "13", ROWS),
			new AddressedMessage("ni", "host.login.ni", 5, 1, "2\u001dQUOTES\u001f\u001e1\u001fa"),
			new SingleStringRequest("failure"),
		};
		for (ProtocolMessage sent : packets) {
			// Each packet is parsed from a stream holding only its own bytes, so a parser that
			// reads past the closing frame character would hit end of input here.
			ProtocolMessage got = new MessageParser(new ByteArrayInputStream(sent.toBytes())).parse();
			assertEquals(sent.toString(), sent.getClass(), got.getClass());
			// getFields returns public fields only, inherited ones included; statics are skipped
			// as constants, and Objects.deepEquals also compares array-valued fields element by
			// element.
			for (Field f : sent.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				assertTrue(sent + ": " + f.getName(), Objects.deepEquals(f.get(sent), f.get(got)));
			}
		}
	}

	@Test
	public void unknownCodeIsSkipped() throws Exception {
		// Code 777 is not a known message code, so a lone frame of it parses as UnknownMessage.
		assertEquals(UnknownMessage.class, new MessageParser("\u001c777\u001dabc\u001c").parse().getClass());
		// The encoded RecordDelete is decoded with windows-1251 and re-encoded after the unknown
		// frame, which keeps its bytes only because that charset maps them both ways.
		String next = new String(new RecordDelete("QUOTES", 42L).toBytes(), "windows-1251");
		MessageParser parser = new MessageParser(new ByteArrayInputStream(("\u001c777\u001dabc\u001c" + next).getBytes("windows-1251")));
		assertEquals(UnknownMessage.class, parser.parse().getClass());
		// The second parse reaching recordId 42 shows the unknown frame was consumed exactly up to
		// its closing FS.
		assertEquals(Long.valueOf(42L), ((RecordDelete) parser.parse()).recordId);
	}

	@Test
	public void peekReadsOnWhenTheReaderGivesFewerCharsThanAsked() throws Exception {
		// The overridden read returns at most one character per call, so filling two characters of
		// lookahead needs more than one read.
		LookaheadReader reader = new LookaheadReader(new StringReader("ab") {
			@Override
			public int read(char[] cbuf, int off, int len) throws IOException {
				return super.read(cbuf, off, Math.min(len, 1));
			}
		}, 2);
		// peek is indexed from 1 and does not consume: peek(2) sees 'b', and peek(1) afterwards
		// still sees 'a'.
		assertEquals('b', reader.peek(2));
		assertEquals('a', reader.peek(1));
		reader.advance();
		reader.advance();
		// After both characters are advanced past, peek gives -1 at end of input.
		assertEquals(-1, reader.peek(1));
	}

	@Test(expected = MessageParseException.class)
	public void unknownFilterSignIsRefused() throws Exception {
		// '?' is not one of the signs used above; toBytes writes it without complaint, and the
		// failure is expected only from parse.
		byte[] bytes = new ConditionalFilterRequest("QUOTES", "1", IDS, Arrays.asList(new FieldCondition(1, '?', "x")), false).toBytes();
		new MessageParser(new ByteArrayInputStream(bytes)).parse();
	}
}
