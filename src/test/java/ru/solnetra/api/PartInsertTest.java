/*
 * Checks that, with the session's part-insert option on and the stub started with partInsert=true,
 * a row inserted into QUOTES comes back through onPartInsert and not through onInsert.
 */
package ru.solnetra.api;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartInsertTest extends AgainstStub {

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new Stub("ping=0", "partInsert=true");
	}

	@Test
	public void anInsertArrivesAsAPartInsert() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = connect(recorder, "catalog.xml", "demo", true);
		assertEquals(0, recorder.await("login")[1]);
		Table table = new Table(session, "QUOTES", recorder);
		table.setOnlineUpdates(true);
		Row row = table.createRow();
		row.setStringByAcronym("NAME", "PART");
		table.insert(row);
		assertEquals("PART", ((Row) recorder.await("partInsert")[2]).getStringByAcronym("NAME"));
		// The count is read only after the partInsert event has arrived, so it covers every
		// callback recorded up to that point.
		assertEquals(0, recorder.count("insert"));
	}
}
