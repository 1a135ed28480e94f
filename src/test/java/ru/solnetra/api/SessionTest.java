/*
 * Tests SrvrSession against a stub server started with ping=600. The cases cover login with right
 * and wrong passwords, catalog download and reuse from a saved file, and saving a catalog from a
 * stream that reports partial availability. They also cover socket cleanup after connect timeouts,
 * refusal of unknown tables and transactions, answering the server's ping, dropping on read
 * timeout, and closing tables on disconnect or garbage collection. Expectations about server
 * traffic are checked against the lines the stub prints.
 */
package ru.solnetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.InputStreamSource;

import ru.solnetra.cache.Catalog;

public class SessionTest extends AgainstStub {

	/**
	 * CATALOG_ROWS has GS after the field and CATALOG_END has FS, so counting each tells a catalog
	 * sent with content apart from one that only ends.
	 */
	private static final String CATALOG_ROWS = "out <FS>220<GS>CATALOG<US>0<GS>";
	private static final String CATALOG_END = "out <FS>220<GS>CATALOG<US>0<FS>";

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new Stub("ping=600");
	}

	@Test
	public void logsInWithTheRightPasswordOnly() throws Exception {
		Recorder recorder = new Recorder();
		// the catalog is in once onLogin(0) comes: a table opens
		new Table(login(recorder), "QUOTES", recorder);

		Recorder refused = new Recorder();
		connect(refused, "catalog.xml", "wrong", false);
		Object[] login = refused.await("login");
		assertEquals(1, login[1]);
		assertEquals("wrong login or password", login[2]);
		refused.await("lost");
	}

	@Test
	public void savesTheCatalogAndReusesItWhileItsVersionHolds() throws Exception {
		// The counts are taken first because the stub is shared by the class and may already have
		// printed such lines in earlier tests.
		int rows = stub.count(CATALOG_ROWS), ends = stub.count(CATALOG_END);
		Recorder first = new Recorder();
		connect(first, "fresh.xml", "demo", false);
		assertEquals(0, first.await("login")[1]);
		// After one more end line, rows + 1 shows the first session received the catalog with
		// content, since fresh.xml did not exist yet.
		stub.await(CATALOG_END, ends + 1);
		assertEquals(rows + 1, stub.count(CATALOG_ROWS));
		File saved = new File(folder.getRoot(), "fresh.xml");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/catalog.xml")), Files.readAllBytes(saved.toPath()));

		Recorder second = new Recorder();
		SrvrSession session = connect(second, "fresh.xml", "demo", false);
		assertEquals(0, second.await("login")[1]);
		// The second session starts from the saved fresh.xml: another end line appears, but the
		// rows count stays at rows + 1, so no content was sent again.
		stub.await(CATALOG_END, ends + 2);
		assertEquals(rows + 1, stub.count(CATALOG_ROWS));
		// Opening ORDERS shows the catalog read back from the file is usable.
		new Table(session, "ORDERS", second);
	}

	@Test
	public void savesTheWholeCatalogWhenItsStreamReportsLessAvailable() throws Exception {
		final byte[] xml = Files.readAllBytes(Paths.get("stubs/catalog.xml"));
		CatalogService service = new CatalogService();
		File saved = new File(folder.getRoot(), "streamed.xml");
		service.setFileName(saved.getPath());
		service.setCatalog(new Catalog(new InputStreamSource() {
			@Override
			public InputStream getInputStream() {
				// available() counts the first part only
				return new SequenceInputStream(new ByteArrayInputStream(xml, 0, 10), new ByteArrayInputStream(xml, 10, xml.length - 10));
			}
		}));
		// saveToFile must copy up to the end of the stream; here available() first reports only 10
		// bytes, yet the saved file must equal the whole XML.
		service.saveToFile();
		assertArrayEquals(xml, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void closesTheSocketOfAConnectThatTimesOut() throws Exception {
		// a server that accepts nothing: once its backlog is full, connects to it time out
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<Socket> backlog = new ArrayList<Socket>();
		try {
			// Up to 10 connects fill the listen backlog of 1. The first connect that times out
			// after 200 ms ends the loop, and its socket is still in backlog so it gets closed
			// later.
			while (backlog.size() < 10) {
				Socket socket = new Socket();
				backlog.add(socket);
				socket.connect(silent.getLocalSocketAddress(), 200);
			}
		} catch (SocketTimeoutException full) {
		}
		SrvrSession session = new SrvrSession();
		// Open descriptors are listed from /proc/self/fd, so this check relies on a Linux-like
		// /proc.
		String[] before = new File("/proc/self/fd").list();
		// Eight failing connects must leave fewer than 4 extra descriptors; one socket left open
		// per failed connect would add 8 and fail the check.
		for (int i = 0; i < 8; i++) {
			try {
				session.connect("localhost", silent.getLocalPort(), "demo", "demo", new Recorder(), 200);
				// If connect returned, this AssertionError is not an IOException, so it escapes
				// the catch and fails the test.
				throw new AssertionError("connected");
			} catch (IOException expected) {
			}
		}
		assertTrue(new File("/proc/self/fd").list().length < before.length + 4);
		for (Socket socket : backlog) socket.close();
		silent.close();
	}

	@Test
	public void refusesUnknownTablesAndTransactions() throws Exception {
		SrvrSession session = login(new Recorder());
		try {
			// Both an unknown table name and QUOTES, which exists only as a table, must be refused
			// with ClientException.
			new Table(session, "NOSUCHTABLE", new Recorder());
			throw new AssertionError("table opened");
		} catch (ClientException expected) {
		}
		try {
			new Transaction(session, "QUOTES");
			throw new AssertionError("transaction opened");
		} catch (ClientException expected) {
		}
	}

	@Test
	public void answersThePing() throws Exception {
		Recorder recorder = new Recorder();
		connect(recorder, "catalog.xml", "demo", false);
		Object[] status = recorder.await("status");
		while (!status[1].equals(101)) status = recorder.await("status");
		String connection = ((String[]) status[2])[0].substring("session-".length());
		// The stub must print, for that connection, an incoming message with exactly this content.
		stub.await("#" + connection + " in  <FS>200<GS>50<US>1<FS>", 1);
	}

	@Test
	public void dropsTheConnectionOnReadTimeout() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = login(recorder);
		new Table(session, "QUOTES", recorder);
		// Set only after QUOTES is open; the test then expects QUOTES to be closed first and the
		// connection lost afterwards.
		session.setReadTimeout(200);
		assertEquals("QUOTES", recorder.await("close")[1]);
		recorder.await("lost");
	}

	@Test
	public void disconnectClosesEachOpenTableThenTheConnection() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = login(recorder);
		Table quotes = new Table(session, "QUOTES", recorder);
		Table orders = new Table(session, "ORDERS", recorder);
		session.disconnect();
		// The two close events may arrive in either order, so they are compared as sets.
		HashSet<Object> closed = new HashSet<Object>(Arrays.asList(recorder.await("close")[1], recorder.await("close")[1]));
		assertEquals(new HashSet<Object>(Arrays.asList("QUOTES", "ORDERS")), closed);
		// After a requested disconnect, the lost callback carries a null cause.
		assertNull(recorder.await("lost")[1]);
		// both tables stay reachable up to here, so neither is closed by the garbage collector
		assertEquals(Arrays.asList("QUOTES", "ORDERS"), Arrays.asList(quotes.getName(), orders.getName()));
	}

	@Test
	public void closesATableThatNothingHolds() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = login(recorder);
		// No reference to the table is kept, so it is unreachable as soon as setOnlineUpdates
		// returns.
		new Table(session, "QUOTES", recorder).setOnlineUpdates(true);
		Object[] closed = null;
		// Up to 100 rounds of System.gc and a 100 ms poll, about 10 s at most, until a close event
		// appears.
		for (int i = 0; i < 100 && closed == null; i++) {
			System.gc();
			closed = recorder.poll("close", 100);
		}
		assertEquals("QUOTES", closed[1]);
		// The line matches the frame that UnsubscribeRequest builds for QUOTES, so the stub must
		// have received it.
		stub.await("in  <FS>103<GS>QUOTES<FS>", 1);
		// Closing a table through collection must not drop the connection.
		assertEquals(0, recorder.count("lost"));
	}
}
