/*
 * Client-side handle to one catalog table that turns caller requests into protocol packets sent
 * through the session. The constructor looks the table up in the session's catalog and registers
 * the listener that will receive its replies and updates. Queries return the id that later shows
 * up in the listener's onData and onDataComplete calls; filter and view methods check field
 * numbers or acronyms against the catalog before sending. Each packet is sent addressed or raw as
 * the catalog table's addressed flag says.
 */
package ru.solnetra.api;

import java.util.ArrayList;
import java.util.List;

import ru.solnetra.cache.Catalog;
import ru.solnetra.format.MessageRecord;
import ru.solnetra.net.packet.AddFilterRequest;
import ru.solnetra.net.packet.ConditionalFilterRequest;
import ru.solnetra.net.packet.DeleteFilterRequest;
import ru.solnetra.net.packet.FilterViewRequest;
import ru.solnetra.net.packet.RecordDelete;
import ru.solnetra.net.packet.RecordInsert;
import ru.solnetra.net.packet.RecordUpdate;
import ru.solnetra.net.packet.SliceRequest;
import ru.solnetra.net.packet.SubscribeRequest;
import ru.solnetra.net.packet.TableClear;
import ru.solnetra.net.packet.UnsubscribeRequest;

public class Table {

	private SrvrSession session;
	private Catalog.Table catalogTable;
	
	/**
	 * Throws ClientException when the catalog or the table is missing; only after a successful
	 * lookup is the listener registered.
	 */
	public Table(SrvrSession session, String tableName, TableListener listener) throws ClientException {
		this.session = session;
		this.catalogTable = session.findTable(tableName);
		session.registerListener(this, listener);
	}
	
	boolean isAddressed() {
		return catalogTable.isAddressed(); 
	}
	
	String getName() {
		return catalogTable.getName();
	}

	/**
	 * Returns the request id that the listener sees again as a string in onData and
	 * onDataComplete; the filter list is copied into a new list before it is handed to the
	 * request.
	 */
	public long getData(List<Integer> fields, List<Filter> filter) throws ClientException {
		long requestId = session.nextRequestId();
		session.send(
			new ConditionalFilterRequest(catalogTable.getName(), String.valueOf(requestId), fields, filter == null ? null : new ArrayList<>(filter), false),
			isAddressed()
		);
		return requestId;
	}
	
	/**
	 * Same id handling as getData, but the reply arrives as a slice reply, which the session
	 * dispatches the same way.
	 */
	public long getSlice(List<Integer> fields, List<Filter> filter) throws ClientException {
		long requestId = session.nextRequestId();
		session.send(
			new SliceRequest(catalogTable.getName(), String.valueOf(requestId), fields, filter == null ? null : new ArrayList<>(filter)),
			isAddressed()
		);
		return requestId;
	}
	
	/**
	 * Subscribing makes the session forward inserts, updates, deletes and clears for this table to
	 * the listeners.
	 */
	public void setOnlineUpdates(boolean enable) throws ClientException {
		if (enable) {
			session.send(new SubscribeRequest(catalogTable.getName()), isAddressed());
		} else {
			session.send(new UnsubscribeRequest(catalogTable.getName()), isAddressed());
		}
	}
	
	public int addUpdateFilter(
			int filterId,
			Filter.ELogicalOperation logicalOperation,
			int fieldNum,
			Filter.ECondition condition,
			String conditionArg
	) throws ClientException {
		try {
			// The lookup is only a check; an unknown field number fails here as a
			// RuntimeException, wrapped in ClientRuntimeException.
			catalogTable.getFieldByNum(fieldNum);
			return addFilter(filterId, logicalOperation, fieldNum, condition, conditionArg);
		} catch (RuntimeException e) {
			throw new ClientRuntimeException(e);
		}
	}
	
	public int addUpdateFilter(
			int filterId,
			Filter.ELogicalOperation logicalOperation,
			String fieldName,
			Filter.ECondition condition,
			String conditionArg
	) throws ClientException {
		try {
			return addFilter(
				filterId, 
				logicalOperation,
				catalogTable.getFieldByAcronym(fieldName).getNum(), 
				condition, 
				conditionArg
			);
		} catch (RuntimeException e) {
			throw new ClientRuntimeException(e);
		}
	}
	
	/**
	 * Uses the message-id counter, not the request-id counter, and returns that id; any operation
	 * other than AND is sent as "OR".
	 */
	private int addFilter(
			int filterId,
			Filter.ELogicalOperation logicalOperation,
			int fieldNum,
			Filter.ECondition condition,
			String conditionArg
	) throws ClientException {
		int requestId = session.nextMessageId();
		Filter filter = buildFilter(fieldNum, condition, conditionArg);
		session.send(
			new AddFilterRequest(
				catalogTable.getName(), 
				filterId, 
				requestId, 
				logicalOperation == Filter.ELogicalOperation.AND ? "AND" : "OR", 
				filter
			),
			isAddressed()
		);
		return requestId;
	}
	
	public void deleteUpdateFilter(int filterId) throws ClientException {
		session.send(new DeleteFilterRequest(catalogTable.getName(), filterId), isAddressed());
	}
	
	/**
	 * Each number is checked against the catalog before any packet is sent, so one bad field sends
	 * nothing.
	 */
	public void addUpdateFilterView(int... fieldNums) throws ClientException {
		try {
			List<Integer> fields = new ArrayList<Integer>();
			for (int fieldNum : fieldNums) {
				catalogTable.getFieldByNum(fieldNum);
				fields.add(fieldNum);
			}
			setFilterView(fields);
		} catch (RuntimeException e) {
			throw new ClientRuntimeException(e);
		}
	}
	
	public void addUpdateFilterView(String... fieldNames) throws ClientException {
		try {
			List<Integer> fields = new ArrayList<Integer>();
			for (String fieldName : fieldNames) {
				fields.add(catalogTable.getFieldByAcronym(fieldName).getNum());
			}
			setFilterView(fields);
		} catch (RuntimeException e) {
			throw new ClientRuntimeException(e);
		}
	}
	
	private void setFilterView(List<Integer> fields) throws ClientException {
		session.send(new FilterViewRequest(catalogTable.getName(), fields), isAddressed());
	}
	
	public void clearUpdateFilterView() throws ClientException {
		// A null field list is what distinguishes clearing the view from setting one.
		session.send(new FilterViewRequest(catalogTable.getName(), null), isAddressed());
	}
	
	public Filter createFilter(int fieldNum, Filter.ECondition condition, String conditionArg) {
		try {
			catalogTable.getFieldByNum(fieldNum);
			return buildFilter(fieldNum, condition, conditionArg);
		} catch (RuntimeException e) {
			throw new ClientRuntimeException(e);
		}
	}
	
	public Filter createFilter(String fieldName, Filter.ECondition condition, String conditionArg) {
		try {
			return buildFilter(
					catalogTable.getFieldByAcronym(fieldName).getNum(), 
				condition, 
				conditionArg
			);
		} catch (RuntimeException e) {
			throw new ClientRuntimeException(e);
		}
	}

	/**
	 * Maps each condition to the single-character operator used on the wire; for example
	 * LESS_OR_EQUAL on field 3 with "10" becomes operator '[' on field 3 with "10", and
	 * GREATER_OR_EQUAL becomes ']'.
	 */
	private Filter buildFilter(int fieldNum, Filter.ECondition condition, String conditionArg) {
		switch (condition) {
			case EQUAL:
				return new Filter(fieldNum, '=', conditionArg);
			case NOT_EQUAL:
				return new Filter(fieldNum, '!', conditionArg);
			case LESS:
				return new Filter(fieldNum, '<', conditionArg);
			case LESS_OR_EQUAL:
				return new Filter(fieldNum, '[', conditionArg);
			case GREATER:
				return new Filter(fieldNum, '>', conditionArg);
			case GREATER_OR_EQUAL:
				return new Filter(fieldNum, ']', conditionArg);
			default:
				throw new ClientRuntimeException("invalid condition");
		}
	}
	
	/**
	 * Rows for insert and modify must come from here, because those methods cast the row to
	 * MessageRecord.
	 */
	public Row createRow() {
		return new MessageRecord(catalogTable);
	}
	
	public void insert(Row row) throws ClientException {
		session.send(
			new RecordInsert(catalogTable.getName(), null, ((MessageRecord)row).asMap()), 
			isAddressed()
		);
	}
	
	public void modify(Row row) throws ClientException {
		try {
			// The record key is read from field 0 of the row; any failure reading it or sending is
			// rethrown as a ClientException.
			Long key = row.getLongByNum(0);
			session.send(
				new RecordUpdate(catalogTable.getName(), key, ((MessageRecord)row).asMap()),
				isAddressed()
			);
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}
	
	public void delete(Long key) throws ClientException {
		session.send(
			new RecordDelete(catalogTable.getName(), key), 
			isAddressed()
		);
	}
	
	public void clear() throws ClientException {
		session.send(new TableClear(catalogTable.getName()), isAddressed());
	}
	
}
