/*
 * Tests Table against a stub server started with ping=0. The cases cover getData and getSlice
 * filtering, online updates between two sessions on the same table, update filters and field
 * views, the wrapping of addressed tables and transactions, and the sign each filter condition
 * maps to. Rows are written through one session and observed through another session's Recorder.
 * sync serves as a barrier before checking that something did not arrive.
 */
package ru.solnetra.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TableTest extends AgainstStub {

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new Stub("ping=0");
	}

	/**
	 * Sets NAME, QTY and PRICE; the tests treat QTY as field 2 in getIntByNum(2) and in the
	 * filters on field 2.
	 */
	private static void insert(Table table, String name, int qty) throws Exception {
		Row row = table.createRow();
		row.setStringByAcronym("NAME", name);
		row.setIntByAcronym("QTY", qty);
		row.setDoubleByAcronym("PRICE", 1.5);
		table.insert(row);
	}

	// a session's QUOTES with rows (name, 5), (name, 50) and (name + "X", 50)
	private Table quotesWithRows(Recorder recorder, String name) throws Exception {
		Table table = new Table(login(recorder), "QUOTES", recorder);
		insert(table, name, 5);
		insert(table, name, 50);
		insert(table, name + "X", 50);
		return table;
	}

	/**
	 * The cast is unchecked because Recorder stores the row list as a plain Object.
	 */
	@SuppressWarnings("unchecked")
	private static void assertOnlyMatchingRowsAndFields(Recorder recorder, long requestId) throws Exception {
		Object[] data = recorder.await("data");
		assertEquals(String.valueOf(requestId), data[1]);
		List<Row> rows = (List<Row>) data[2];
		// Of the three rows only (name, 50) passes both filters: (name, 5) fails the quantity
		// filter and (name + X, 50) fails the NAME equality.
		assertEquals(1, rows.size());
		// Only fields 1 and 2 were asked for, so the row must hold exactly those keys, without 0
		// or 3.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), rows.get(0).keySet());
		assertEquals(Integer.valueOf(50), rows.get(0).getIntByAcronym("QTY"));
		assertEquals(String.valueOf(requestId), recorder.await("complete")[1]);
	}

	@Test
	public void getDataGivesOnlyMatchingRowsWithTheAskedFields() throws Exception {
		Recorder recorder = new Recorder();
		Table table = quotesWithRows(recorder, "DATA");
		// GREATER 10 here and GREATER_OR_EQUAL 50 in the slice test select the same single row
		// from quantities 5, 50 and 50.
		long requestId = table.getData(Arrays.asList(1, 2), Arrays.asList(
				table.createFilter("NAME", Filter.ECondition.EQUAL, "DATA"),
				table.createFilter(2, Filter.ECondition.GREATER, "10")));
		assertOnlyMatchingRowsAndFields(recorder, requestId);
	}

	@Test
	public void getSliceGivesOnlyMatchingRowsWithTheAskedFields() throws Exception {
		Recorder recorder = new Recorder();
		Table table = quotesWithRows(recorder, "SLICE");
		long requestId = table.getSlice(Arrays.asList(1, 2), Arrays.asList(
				table.createFilter("NAME", Filter.ECondition.EQUAL, "SLICE"),
				table.createFilter(2, Filter.ECondition.GREATER_OR_EQUAL, "50")));
		assertOnlyMatchingRowsAndFields(recorder, requestId);
	}

	@Test
	public void onlineUpdatesReachAnotherSessionUntilTurnedOff() throws Exception {
		Recorder watcher = new Recorder(), writer = new Recorder();
		Table watched = new Table(login(watcher), "QUOTES", watcher);
		Table written = new Table(login(writer), "QUOTES", writer);
		watched.setOnlineUpdates(true);
		// sync ensures the watcher's switch to online updates has been handled before the writer
		// inserts.
		sync(watched, watcher);

		insert(written, "ONLINE", 7);
		Row row = (Row) watcher.await("insert")[2];
		assertEquals("ONLINE", row.getStringByAcronym("NAME"));
		// The received row, with its key, is reused for modify and delete.
		row.setIntByAcronym("QTY", 8);
		written.modify(row);
		assertEquals(Integer.valueOf(8), ((Row) watcher.await("modify")[2]).getIntByNum(2));
		// Field 0 holds the row key, which is passed to delete and compared with the key in the
		// delete event.
		written.delete(row.getLongByNum(0));
		assertEquals(row.getLongByNum(0), watcher.await("delete")[2]);
		written.clear();
		assertEquals("QUOTES", watcher.await("clear")[1]);

		// After updates are turned off, the syncs order the steps: the watcher's switch is
		// handled, then the writer's insert, then the watcher's pending callbacks are drained. The
		// insert count must stay at 1, the ONLINE row only.
		watched.setOnlineUpdates(false);
		sync(watched, watcher);
		insert(written, "OFFLINE", 9);
		sync(written, writer);
		sync(watched, watcher);
		assertEquals(1, watcher.count("insert"));
	}

	@Test
	public void updateFiltersAndTheFieldViewShapeWhatArrives() throws Exception {
		Recorder watcher = new Recorder(), writer = new Recorder();
		Table watched = new Table(login(watcher), "QUOTES", watcher);
		Table written = new Table(login(writer), "QUOTES", writer);
		watched.setOnlineUpdates(true);
		// Filter 1 keeps rows with QTY above 100, so of quantities 5 and 500 only the 500 insert
		// arrives, and it is the first insert awaited.
		watched.addUpdateFilter(1, Filter.ELogicalOperation.AND, "QTY", Filter.ECondition.GREATER, "100");
		sync(watched, watcher);
		insert(written, "FILTER", 5);
		insert(written, "FILTER", 500);
		assertEquals(Integer.valueOf(500), ((Row) watcher.await("insert")[2]).getIntByNum(2));

		watched.deleteUpdateFilter(1);
		// With the filter removed and a view of NAME only, an insert arrives with fields 0 and 1,
		// so field 0 comes along with the viewed field.
		watched.addUpdateFilterView("NAME");
		sync(watched, watcher);
		insert(written, "VIEW", 6);
		Row row = (Row) watcher.await("insert")[2];
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), row.keySet());

		watched.clearUpdateFilterView();
		sync(watched, watcher);
		insert(written, "ALL", 7);
		// After the view is cleared, all four fields 0 to 3 arrive again.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), ((Row) watcher.await("insert")[2]).keySet());
	}

	@Test
	public void addressedTableAndTransactionGoWrappedIn500() throws Exception {
		Recorder recorder = new Recorder();
		SrvrSession session = login(recorder);
		// ORDERS is an addressed table: the stub must see the insert wrapped in a 500 message that
		// carries the stub name and a dotted path, with the ORDERS insert inside.
		Table orders = new Table(session, "ORDERS", recorder);
		orders.setOnlineUpdates(true);
		insert(orders, "ADDRESSED", 3);
		assertEquals("ADDRESSED", ((Row) recorder.await("insert")[2]).getStringByNum(1));
		stub.await("in  <FS>500<GS>stub<US>demo.demo.stub<US>", 1);
		stub.await("<GS>1<GS>2<GS>ORDERS<US><RS>1<US>ADDRESSED<RS>", 1);

		Transaction transaction = new Transaction(session, "NEWORDER");
		Row row = transaction.createRow();
		row.setStringByAcronym("ACCOUNT", "ACC-7");
		row.setIntByAcronym("QTY", 4);
		transaction.execute(row);
		// The transaction goes the same way, and the stub reports the executed fields by number:
		// ACCOUNT as 1 and QTY as 3.
		stub.await("<GS>1<GS>2<GS>NEWORDER<US>999<RS>", 1);
		stub.await("transaction NEWORDER executed: {1=ACC-7, 3=4}", 1);
	}

	@Test
	public void createFilterGivesEachConditionItsSign() throws Exception {
		Table table = new Table(login(new Recorder()), "QUOTES", new Recorder());
		String signs = "";
		// values() follows declaration order, so the signs read, in the order EQUAL, NOT_EQUAL,
		// LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL, as = ! < [ > ].
		for (Filter.ECondition condition : Filter.ECondition.values()) {
			signs += table.createFilter("QTY", condition, "1").operationSign;
		}
		assertEquals("=!<[>]", signs);
		// A filter made from a field number keeps that number as fieldId.
		assertEquals(2, table.createFilter(2, Filter.ECondition.EQUAL, "1").fieldId);
		try {
			// An unknown acronym fails with the unchecked ClientRuntimeException, unlike the
			// ClientException thrown for unknown tables.
			table.createFilter("NOSUCHFIELD", Filter.ECondition.EQUAL, "1");
			throw new AssertionError("filter made");
		} catch (ClientRuntimeException expected) {
		}
	}
}
