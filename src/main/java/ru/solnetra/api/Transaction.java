/*
 * Looks up a named transaction in the session's catalog, builds rows for it and executes each by
 * sending it as an insert packet that is always addressed.
 */
package ru.solnetra.api;

import ru.solnetra.cache.Catalog;
import ru.solnetra.format.MessageRecord;
import ru.solnetra.net.packet.RecordInsert;

public class Transaction {

	private SrvrSession session;
	private Catalog.Table catalogTranz;
	
	public Transaction(SrvrSession session, String tranzName) throws ClientException {
		this.session = session;
		this.catalogTranz = session.findTransaction(tranzName);
	}

	public Row createRow() {
		return new MessageRecord(catalogTranz);
	}
	
	public void execute(Row row) throws ClientException {
		session.send(
			new RecordInsert(
				catalogTranz.getName(), 
				999L, 
				((MessageRecord)row).asMap()
			)
			, true
		);
	}
	
}
