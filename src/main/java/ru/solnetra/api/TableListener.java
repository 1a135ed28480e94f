/*
 * Callbacks for table contents: rows answering a request id and its completion, then per-table
 * inserts, partial inserts, modifications, deletions, clears and closes.
 */
package ru.solnetra.api;

import java.util.List;

public interface TableListener {

	void onData(String requestId, String table, List<Row> data);

	void onDataComplete(String requestId, String table);
	
	void onInsert(String table, Row record);

	void onPartInsert(String table, Row record);
	
	void onModify(String table, Row record);

	/**
	 * A deletion carries only the row's Long key, not the row itself.
	 */
	void onDelete(String table, Long key);

	void onClear(String table);

	void onClose(String table);
	
}
