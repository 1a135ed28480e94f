/*
 * Base for tests that talk to a stub server process. Each subclass starts the shared static stub
 * in its own @BeforeClass, and connect and login open sessions against its port and record them.
 * After each test every recorded session is disconnected, and after the class the stub is
 * destroyed. sync gives an ordering barrier between sent requests and the callbacks they cause.
 */
package ru.solnetra.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * A test class that runs its sessions against the stand-in, started by the subclass.
 */
public abstract class AgainstStub {

	/**
	 * As a class rule, the folder keeps catalog files saved in one test for later tests of the
	 * same class and removes them after the class.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static Stub stub;

	private final List<SrvrSession> sessions = new ArrayList<SrvrSession>();

	@AfterClass
	public static void stopStub() {
		stub.close();
	}

	@After
	public void disconnect() {
		for (SrvrSession session : sessions) session.disconnect();
	}

	SrvrSession connect(Recorder recorder, String catalogFile, String password, boolean partInsert) throws Exception {
		SrvrSession session = new SrvrSession();
		// The session is registered before connect, so it is still disconnected after the test
		// even if connect throws.
		sessions.add(session);
		session.setCatalogName(new File(folder.getRoot(), catalogFile).getPath());
		session.setPartInsert(partInsert);
		session.connect("localhost", stub.port, "demo", password, recorder, 5000);
		return session;
	}

	SrvrSession login(Recorder recorder) throws Exception {
		SrvrSession session = connect(recorder, "catalog.xml", "demo", false);
		// Index 1 of a login event is the error code, and these tests treat 0 as a successful
		// login.
		assertEquals(0, recorder.await("login")[1]);
		return session;
	}

	// a getData that matches nothing: once it is complete, the server has handled all sent before it
	static void sync(Table table, Recorder recorder) throws Exception {
		// A filter of field 0 equal to -1 is expected to match no row; the returned request id is
		// compared, as a string, with the id in the complete callback.
		long requestId = table.getData(Arrays.asList(0), Arrays.asList(table.createFilter(0, Filter.ECondition.EQUAL, "-1")));
		assertEquals(String.valueOf(requestId), recorder.await("complete")[1]);
	}
}
