/*
 * Test listener that turns each session and table callback into an Object array whose first
 * element is the kind string, kept in arrival order under the object's monitor. poll and await
 * consume events of one kind in order through a single shared cursor, while count looks at all
 * events, whether taken or not.
 */
package ru.solnetra.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each callback of a session and its tables as {kind, arguments...}.
 */
class Recorder implements SrvrSessionListener, TableListener {

	/**
	 * Never cleared, so events already passed by poll still count in count.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();
	/**
	 * One cursor serves all kinds, so taking an event of one kind also skips earlier events of
	 * other kinds. For example, with events [status, login, status], polling login sets taken to
	 * 2, and a following poll for status returns the third event, not the first.
	 */
	private int taken = 0;

	private synchronized void add(Object... event) {
		events.add(event);
		notifyAll();
	}

	// the next event of that kind after the last one taken, within the time, or null
	synchronized Object[] poll(String kind, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			for (int i = taken; i < events.size(); i++) {
				if (events.get(i)[0].equals(kind)) {
					taken = i + 1;
					return events.get(i);
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return null;
			// wait releases the monitor so add can append, and the notifyAll in add wakes this
			// loop to rescan from taken.
			wait(left);
		}
	}

	Object[] await(String kind) throws InterruptedException {
		Object[] event = poll(kind, 10000);
		if (event == null) throw new AssertionError("no " + kind + " callback within 10 s");
		return event;
	}

	synchronized int count(String kind) {
		int n = 0;
		for (Object[] event : events) if (event[0].equals(kind)) n++;
		return n;
	}

	public void onLogin(int error, String info) { add("login", error, info); }
	public void onConnectionLost(String cause) { add("lost", cause); }
	public void onStatusMessage(int code, String[] args) { add("status", code, args); }
	/**
	 * The row list is copied into a new ArrayList, so later changes to the caller's list do not
	 * alter the recorded event.
	 */
	public void onData(String requestId, String table, List<Row> data) { add("data", requestId, new ArrayList<Row>(data)); }
	public void onDataComplete(String requestId, String table) { add("complete", requestId); }
	public void onInsert(String table, Row row) { add("insert", table, row); }
	public void onPartInsert(String table, Row row) { add("partInsert", table, row); }
	public void onModify(String table, Row row) { add("modify", table, row); }
	public void onDelete(String table, Long key) { add("delete", table, key); }
	public void onClear(String table) { add("clear", table); }
	public void onClose(String table) { add("close", table); }
}
