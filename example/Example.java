/*
 * Walks one session through the library: log in, insert, modify and delete rows of QUOTES, query
 * it with getData and getSlice, insert into and clear a filtered ORDERS table, execute the
 * NEWORDER transaction, then disconnect. Listener prints every callback and puts the ones that end
 * an operation on the shared events queue. Main issues each request and then blocks in next()
 * until that callback arrives, so the steps run strictly one after another.
 */
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.solnetra.api.Filter;
import ru.solnetra.api.Row;
import ru.solnetra.api.SrvrSession;
import ru.solnetra.api.SrvrSessionListener;
import ru.solnetra.api.Table;
import ru.solnetra.api.TableListener;
import ru.solnetra.api.Transaction;

/**
 * A short example of the library: log in, work with a plain and an addressed table,
 * execute a transaction, disconnect. Each callback is printed as it comes.
 * Run: java -cp "target/classes:target/dependency/*" example/Example.java host port login password
 */
public class Example {

	// what the callbacks hand to the main thread
	static BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	/**
	 * Returns the oldest queued callback value, and throws rather than hanging if none arrives
	 * within 10 s, so a request the server never answers stops the run.
	 */
	static Object next() throws InterruptedException {
		Object event = events.poll(10, TimeUnit.SECONDS);
		if (event == null) throw new IllegalStateException("no callback within 10 s");
		return event;
	}

	/**
	 * Only some callbacks enqueue: onStatusMessage, onData and onClose just print, so for getData
	 * and getSlice main waits on onDataComplete, which enqueues the request id.
	 */
	static class Listener implements SrvrSessionListener, TableListener {
		public void onLogin(int error, String info) { System.out.println("onLogin " + error + " " + info); events.add(error); }
		public void onConnectionLost(String cause) { System.out.println("onConnectionLost " + cause); events.add("lost"); }
		public void onStatusMessage(int code, String[] args) { System.out.println("onStatusMessage " + code + " " + Arrays.toString(args)); }
		public void onData(String requestId, String table, List<Row> data) { System.out.println("onData " + requestId + " " + data); }
		public void onDataComplete(String requestId, String table) { System.out.println("onDataComplete " + requestId + " " + table); events.add(requestId); }
		public void onInsert(String table, Row row) { System.out.println("onInsert " + row); events.add(row); }
		public void onPartInsert(String table, Row row) { System.out.println("onPartInsert " + row); events.add(row); }
		public void onModify(String table, Row row) { System.out.println("onModify " + row); events.add(row); }
		public void onDelete(String table, Long key) { System.out.println("onDelete " + table + " " + key); events.add(key); }
		public void onClear(String table) { System.out.println("onClear " + table); events.add(table); }
		public void onClose(String table) { System.out.println("onClose " + table); }
	}

	public static void main(String[] args) throws Exception {
		Listener listener = new Listener();
		SrvrSession session = new SrvrSession();
		session.setCatalogName("target/example-catalog.xml");
		session.connect(args[0], Integer.parseInt(args[1]), args[2], args[3], listener, 5000);
		// onLogin enqueues the boxed error code, so equals(0) matches an Integer 0; any other code
		// exits with status 1.
		if (!next().equals(0)) System.exit(1);

		Table quotes = new Table(session, "QUOTES", listener);
		quotes.setOnlineUpdates(true);
		for (String name : new String[]{"ALPHA", "BETA"}) {
			Row row = quotes.createRow();
			row.setStringByAcronym("NAME", name);
			row.setIntByAcronym("QTY", 10);
			row.setDoubleByAcronym("PRICE", 99.5);
			quotes.insert(row);
		}
		// The rows taken here are the ones handed to onInsert or onPartInsert, not the ones built
		// in the loop, and the modify and delete below act on them.
		Row first = (Row) next();
		Row second = (Row) next();
		first.setDoubleByAcronym("PRICE", 101.25);
		quotes.modify(first);
		next();
		// Field 0 of the received row is read as a Long and passed to delete; next() then waits
		// for the value that onDelete enqueues.
		quotes.delete(second.getLongByNum(0));
		next();

		Filter named = quotes.createFilter("NAME", Filter.ECondition.EQUAL, "ALPHA");
		System.out.println("getData " + quotes.getData(Arrays.asList(0, 1, 3), Arrays.asList(named)));
		next();
		System.out.println("getSlice " + quotes.getSlice(null, Arrays.asList(quotes.createFilter(2, Filter.ECondition.GREATER_OR_EQUAL, "10"))));
		next();

		Table orders = new Table(session, "ORDERS", listener);
		orders.addUpdateFilter(1, Filter.ELogicalOperation.AND, "QTY", Filter.ECondition.GREATER, "100");
		orders.addUpdateFilterView("NAME", "QTY");
		orders.setOnlineUpdates(true);
		Row order = orders.createRow();
		order.setStringByAcronym("NAME", "GAMMA");
		order.setIntByAcronym("QTY", 500);
		order.setDoubleByAcronym("PRICE", 7.75);
		orders.insert(order);
		// The inserted row has QTY 500, above the 100 in the update filter, and next() waits for
		// the resulting row callback.
		next();
		orders.clear();
		next();

		Transaction newOrder = new Transaction(session, "NEWORDER");
		Row tx = newOrder.createRow();
		tx.setStringByAcronym("ACCOUNT", "ACC-1");
		tx.setStringByAcronym("NAME", "ALPHA");
		tx.setIntByAcronym("QTY", 3);
		tx.setDoubleByAcronym("PRICE", 101.25);
		newOrder.execute(tx);
		// disconnect() drops what is still queued: a request answered after the transaction shows it has gone out
		quotes.getData(Arrays.asList(0), Arrays.asList(quotes.createFilter(0, Filter.ECondition.EQUAL, "0")));
		next();

		session.disconnect();
		next();
		// the library's IO threads are not daemons
		System.exit(0);
	}
}
