package ru.solnetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest extends AgainstStub {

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
		int rows = stub.count(CATALOG_ROWS), ends = stub.count(CATALOG_END);
		Recorder first = new Recorder();
		connect(first, "fresh.xml", "demo", false);
		assertEquals(0, first.await("login")[1]);
		stub.await(CATALOG_END, ends + 1);
		assertEquals(rows + 1, stub.count(CATALOG_ROWS));
		File saved = new File(folder.getRoot(), "fresh.xml");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/catalog.xml")), Files.readAllBytes(saved.toPath()));

		Recorder second = new Recorder();
		SrvrSession session = connect(second, "fresh.xml", "demo", false);
		assertEquals(0, second.await("login")[1]);
		stub.await(CATALOG_END, ends + 2);
		assertEquals(rows + 1, stub.count(CATALOG_ROWS));
		new Table(session, "ORDERS", second);
	}

	@Test
	public void refusesUnknownTablesAndTransactions() throws Exception {
		SrvrSession session = login(new Recorder());
		try {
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
		stub.await("#" + connection + " in  <FS>200<GS>50<US>1<FS>", 1);
	}

	@Test
	public void dropsTheConnectionOnReadTimeout() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = login(recorder);
		new Table(session, "QUOTES", recorder);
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
		HashSet<Object> closed = new HashSet<Object>(Arrays.asList(recorder.await("close")[1], recorder.await("close")[1]));
		assertEquals(new HashSet<Object>(Arrays.asList("QUOTES", "ORDERS")), closed);
		assertNull(recorder.await("lost")[1]);
		// both tables stay reachable up to here, so neither is closed by the garbage collector
		assertEquals(Arrays.asList("QUOTES", "ORDERS"), Arrays.asList(quotes.getName(), orders.getName()));
	}

	@Test
	public void closesATableThatNothingHolds() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = login(recorder);
		new Table(session, "QUOTES", recorder).setOnlineUpdates(true);
		Object[] closed = null;
		for (int i = 0; i < 100 && closed == null; i++) {
			System.gc();
			closed = recorder.poll("close", 100);
		}
		assertEquals("QUOTES", closed[1]);
		stub.await("in  <FS>103<GS>QUOTES<FS>", 1);
		assertEquals(0, recorder.count("lost"));
	}
}
