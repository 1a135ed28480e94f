/*
 * Runs a client session to a table server over an asynchronous connection: it sends the login
 * credentials the server asks for, downloads a compressed catalog of table and transaction
 * layouts, then fans incoming table replies and record changes out to per-table listeners.
 * Outgoing packets go through send, either raw or wrapped in an addressed envelope. The lock, the
 * credentials held in context and the two listener maps are shared between caller threads and the
 * connection's read callbacks. Call connect before setReadTimeout, and create Table objects only
 * after onLogin reports success, because they need the loaded catalog.
 */
package ru.solnetra.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;

import ru.solnetra.api.consts.LoginError;
import ru.solnetra.api.consts.Status;
import ru.solnetra.asynchio.AsyncConnection;
import ru.solnetra.asynchio.AsynchClient;
import ru.solnetra.asynchio.ConnectionListener;
import ru.solnetra.asynchio.TimeoutHandler;
import ru.solnetra.cache.Catalog;
import ru.solnetra.codec.MessageCodec;
import ru.solnetra.format.Base64Decoder;
import ru.solnetra.format.MessageEncoder;
import ru.solnetra.format.MessageRecord;
import ru.solnetra.format.Pair;
import ru.solnetra.model.ServerRecord;
import ru.solnetra.net.packet.AddressedMessage;
import ru.solnetra.net.packet.CommandRequest;
import ru.solnetra.net.packet.ConditionalFilterRequest;
import ru.solnetra.net.packet.DataReply;
import ru.solnetra.net.packet.RecordDelete;
import ru.solnetra.net.packet.RecordInsert;
import ru.solnetra.net.packet.RecordPartInsert;
import ru.solnetra.net.packet.RecordUpdate;
import ru.solnetra.net.packet.SliceReply;
import ru.solnetra.net.packet.StatusMessage;
import ru.solnetra.net.packet.TableClear;
import ru.solnetra.net.packet.UnsubscribeRequest;
import ru.solnetra.protocol.FieldCondition;
import ru.solnetra.protocol.MessageParseException;
import ru.solnetra.protocol.MessageParser;
import ru.solnetra.protocol.ProtocolMessage;
import ru.solnetra.queue.WeakEntry;

public class SrvrSession {

	private static Logger LOG = LoggerFactory.getLogger(SrvrSession.class);
	
	/**
	 * Static, so request and message ids rise across every session in the JVM; incrementAndGet
	 * makes the first id 1.
	 */
	private static final AtomicLong requestIds = new AtomicLong();
	private static final AtomicInteger messageIds = new AtomicInteger();
	
	/**
	 * Holds credentials, the trusted flag, the catalog, the session token, the server address and
	 * the part-insert flags that the read handler fills in during login.
	 */
	private CatalogService context;
	private AsynchClient connector;
	private SrvrSessionListener listener;
	private AsyncConnection connection;
	/**
	 * Guards connect so that a read callback cannot run before the connection field is assigned.
	 */
	private Object lock = new Object();
	/**
	 * Maps each registered Table, held weakly, to its table name and listener, so that the
	 * listener can be detached and closed when the entry is removed or the connection drops.
	 */
	private Map<TableKey, Pair<String, TableListener>> closeHandlers = new ConcurrentHashMap<TableKey, Pair<String, TableListener>>();
	/**
	 * Listeners per table name; incoming table names are upper-cased before lookup, so names
	 * stored here must match that form to receive anything.
	 */
	private Map<String, List<TableListener>> listenersByTable = new ConcurrentHashMap<String, List<TableListener>>();
	
	public SrvrSession() throws IOException {
		// The hook closes the connection before stopping the connector, so the close can still be
		// processed at JVM exit; failures are only logged at debug level.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
	        	try {
	        		disconnect();
	        		connector.stop();
	        	} catch (Exception e) {
	        		LOG.debug("", e);
	        	}
	        }
	    });
		this.context = new CatalogService();
		this.connector = new AsynchClient();
		connector.setJmxEnabled(false);
		connector.start();
	}

	/**
	 * A load failure is logged and not thrown, so the caller gets no signal that the catalog file
	 * was not read.
	 */
	public void setCatalogName(String name) {
		context.setFileName(name);
		try {
			context.load();
		} catch (Exception e) {
			LOG.warn("failed to reload catalog " + name, e);
		}
	}
	
	public void setPartInsert(boolean partInsert) {
		// Only asks for partial inserts; the read handler delivers onPartInsert only if the server
		// has also announced support.
		context.setPartInsert(partInsert);
	}		
	
	public void connect(
			String host, 
			int port, 
			String login, 
			String password, 
			SrvrSessionListener listener, 
			int timeout) throws IOException, ClientException {
		
		connectInternal(host, port, login, password, listener, timeout, false);
	}
	
	/**
	 * Stores the credentials and listener, then opens the connection; the login itself is driven
	 * later by the status messages the server sends. connect always passes trusted as false.
	 */
	private void connectInternal(
			String host, 
			int port, 
			String login, 
			String password, 
			SrvrSessionListener listener, 
			int timeout,
			boolean trusted) throws ClientException, IOException {
		synchronized (lock) {
			// A second connect while the current connection is open or not yet closing throws
			// instead of replacing it.
			if (isConnected()) {
				throw new ClientException("already connected: " + connection);
			} else {
				// The login doubles as the url, which is the name sent in password commands and in
				// addressed envelopes.
				context.setUrl(login);
				context.setLogin(login);
				context.setPassword(password);
				context.setTrusted(trusted);
				this.listener = listener;
				this.connection = connector.connect(
						new InetSocketAddress(host, port),
						new MessageHandler(),
						this,
						new MessageCodec(),
						timeout
				);
			}
		}
	}
	
	/**
	 * Does nothing before connect, because connection is still null; on timeout the handler
	 * disconnects.
	 */
	public void setReadTimeout(int timeout) {
		if (connection != null) {
			connection.setTimeout(timeout, new TimeoutHandler() {
				@Override
				public void onTimeout(AsyncConnection conn) {
					LOG.error("read timeout, disconnecting: " + conn);
					disconnect();
				}
			});
		}
	}
	
	/**
	 * Throws ClientException when there is no connection or it is closing; otherwise the message's
	 * bytes are written either as they are or inside an addressed envelope.
	 */
	void send(ProtocolMessage message, boolean addressed) throws ClientException {
		if (!isConnected()){ 
			throw new ClientException("not connected to server");
		}
		LOG.trace("Out: " + message);
		if (addressed) {
			// The envelope record carries the url and login, and the packet targets the server
			// address received in the SERVERADDRESS status, which may still be null if that status
			// has not arrived.
			ServerRecord record = new ServerRecord();
			record.populate(0L, context.getUrl(), context.getLogin(), 0, null, null);
			connection.write(
					MessageEncoder.buildPacket(
							message.toBytes(), 
							record,
							false, 
							context.getServerAddress(),
							true
					)
			);
		} else {
			connection.write(message.toBytes());
		}
	}
	
	/**
	 * Safe to call before connect or twice; closing is left to the connection, whose close
	 * callback clears the listeners.
	 */
	public void disconnect() {
		if (connection != null) {
			connection.close(true);
		}
	}

    private boolean isConnected() {
		return connection != null && !connection.isClosing();
	}

	public static String getType() {
		return "niapijava";
	}
	
	public static String getVersion() {
		return "1.0.0.9";
	}
	
	/**
	 * Fails with a ClientException when no catalog is loaded yet or the name is absent, so callers
	 * never get null.
	 */
	Catalog.Table findTable(String tableName) throws ClientException {
		if (context.getCatalog() == null) {
			throw new ClientException("catalog not found");
		}
		Catalog.Table table = context.getCatalog().getTable(tableName, false);
		if (table == null) {
			throw new ClientException("table not found");
		}
		return table;
	}
	
	Catalog.Table findTransaction(String tranzName) throws ClientException {
		if (context.getCatalog() == null) {
			throw new ClientException("catalog not found");
		}
		Catalog.Table tranz = context.getCatalog().getTransaction(tranzName, false);
		if (tranz == null) {
			throw new ClientException("transaction not found");
		}
		return tranz;
	}
	
	/**
	 * Feeds request ids for data and slice queries, which Table turns into strings and which come
	 * back in reply callbacks.
	 */
	long nextRequestId() {
		return requestIds.incrementAndGet();
	}
	
	int nextMessageId() {
		return messageIds.incrementAndGet();
	}
	
	/**
	 * Key for closeHandlers tied to a Table; its removal hook undoes registerListener.
	 */
	private class TableKey extends WeakEntry<Table> {
		public TableKey(Table target) {
			super(target);
		}

		@Override
		public void onRemove() {
			// Removing the pair first makes a repeated call for the same key a no-op, so the
			// listener is closed only once.
			Pair<String, TableListener> pair = closeHandlers.remove(this);
			if (pair != null) {
				String tableName = pair.getFirst();
				TableListener listener = pair.getSecond();
				List<TableListener> listeners = listenersByTable.get(tableName);
				if (listeners != null) {
					listeners.remove(listener);
					// When the last listener for a table goes, the session unsubscribes from that
					// table's online updates; a failure, such as having no connection, is only
					// logged.
					if (listeners.size() == 0) {
						try {
							Catalog.Table table = findTable(tableName);
							send(new UnsubscribeRequest(tableName), table.isAddressed());
						} catch (ClientException e) {
							LOG.debug("", e);
						}
					}
				}
				listener.onClose(tableName);
			}
		}
	}
	
	/**
	 * The handler map entry is added outside the list lock; a table may have several listeners,
	 * one per Table object.
	 */
	void registerListener(Table table, TableListener listener) {
		closeHandlers.put(new TableKey(table), new Pair<String, TableListener>(table.getName(), listener));
		// The lock keeps two concurrent registrations from each creating their own list and losing
		// one listener; copy-on-write lists let the read thread iterate while listeners are added
		// or removed.
		synchronized (listenersByTable) {
			List<TableListener> listeners = listenersByTable.get(table.getName());
			if (listeners == null) {
				listeners = new CopyOnWriteArrayList<TableListener>();
				listenersByTable.put(table.getName(), listeners);
			}
			listeners.add(listener);
		}
	}
	
	/**
	 * Read callback that decodes each packet and acts on it; it holds the catalog text collected
	 * across several replies.
	 */
	private class MessageHandler implements ConnectionListener {
		/**
		 * Base64 text of the catalog, collected from field 4 of each CATALOG reply until an empty
		 * reply ends it.
		 */
		private StringBuilder catalogChunks = new StringBuilder();
		
		@Override
		public void onWrite(AsyncConnection connection) {
		}
		
		@Override
		public void onRead(AsyncConnection connection, byte[] bb) {
			// connectInternal stores the connection under this lock before any reply can be sent
			synchronized (lock) { }
			try {
				ProtocolMessage message = new MessageParser(new ByteArrayInputStream(bb)).parse();
				LOG.trace("In: " + message);
				// Addressed packets are replaced by the message parsed from their embedded text
				// before the type checks below.
				if (message instanceof AddressedMessage) {
					if (((AddressedMessage) message).cryptFlag == 1) {
						message = unwrapAddressed((AddressedMessage) message);
					} else {
						throw new RuntimeException("crypted addressed messages not supported");
					}
				}
				if (message instanceof CommandRequest) {
					// Pings are answered with a PING status that echoes the same arguments; other
					// commands are ignored.
					if (((CommandRequest)message).code == Status.IFH_STATUS_PING) {
						LOG.debug("ping " + ((CommandRequest) message).args[0]);
						send(new StatusMessage(Status.IFH_STATUS_PING, ((CommandRequest) message).args), false);
					}
				} else if (message instanceof StatusMessage) {
					// After login succeeds, the client sends its type and version, command 1000
					// and a part-insert support query, then requests the catalog under request id
					// "0". The filter asks for field 1 equal to ALL and field 2 not equal to the
					// current catalog version, using "000000.00" when there is none, so an
					// unchanged catalog may come back as an empty reply.
					if (((StatusMessage)message).code == Status.IFH_STATUS_LOGIN_SUCCESS) {
						LOG.debug("login success '" + context.getUrl() + "' " + connection);
						send(new CommandRequest(55, getType(), getVersion()), false);
						send(new CommandRequest(1000), false);
						send(new CommandRequest(Status.IFH_STATUS_SUPPORTS_PART_INSERT), false);
						List<Integer> fields = Arrays.asList(0,3,4);
						List<FieldCondition> filter = Arrays.asList(
								new FieldCondition(1, '=', "ALL"), 
								new FieldCondition(2, '!', context.getCatalog() == null ? "000000.00" : context.getCatalog().getVersion())
						);
						send(
								new ConditionalFilterRequest("CATALOG", "0", fields, filter, false),
								false
						);
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_LOGIN_FAILED) {
						LOG.debug("login failed '" + context.getUrl() + "' " + connection);
						// The first status argument, if any, is passed on as the error text.
						listener.onLogin(LoginError.LOGIN_ERROR, 
								((StatusMessage)message).args == null || ((StatusMessage)message).args.length == 0 
								? null
								: ((StatusMessage)message).args[0]
						);
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_SUPPORTS_PART_INSERT) {
						context.setPartInsertSupported(true);
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_SYNCSESSIONID) {
						LOG.debug("sessionId " + ((StatusMessage)message).args[0]);
						context.setToken(((StatusMessage)message).args[0]);
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_SERVERADDRESS) {
						context.setServerAddress(((StatusMessage)message).args[0]);
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_ENCRYPTED_PASSWORD) {
						// Both password prompts get the same reply, url and password in command 1,
						// unless the session is trusted.
						if (!context.isTrusted()) {
							send(new CommandRequest(1, context.getUrl(), context.getPassword()), false);
						}
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_NONCRYPTED_PASSWORD) {
						if (!context.isTrusted()) {
							send(new CommandRequest(1, context.getUrl(), context.getPassword()), false);
						}
					} else if (((StatusMessage)message).code == Status.IFH_STATUS_SUPPORTS_SSL) {
						// A trusted session answers the SSL status with command 1 carrying only
						// the url, with no password.
						if (context.isTrusted()) {
							send(new CommandRequest(1, context.getUrl()), false);
						}
					}
					// Every status message, including the ones handled above, is also passed to
					// the session listener.
					listener.onStatusMessage(((StatusMessage)message).code, ((StatusMessage)message).args);
				} else if (message instanceof DataReply) {
					String tableName = ((DataReply)message).tableName.toUpperCase();
					String requestId = ((DataReply)message).requestId;
					List<Map<Integer, String>> data = ((DataReply)message).data;
					// Only the reply to the catalog request, request id "0", builds the catalog;
					// an empty reply marks the end of the chunks.
					if (tableName.equals("CATALOG") && requestId.equals("0")) {
						if (data != null && data.size() > 0) {
							for (Map<Integer, String> map : data) {
								catalogChunks.append(map.get(4));	
							}
						} else {
							try {
								// With no chunks collected, the existing catalog is kept and login
								// still reports success.
								if (catalogChunks.length() > 0) {
									byte[] catalog = Base64Decoder.decode(catalogChunks.toString());
									// Reset before parsing, so a failed catalog does not leave its
									// text to be appended to by the next download.
									catalogChunks = new StringBuilder();
									// The decoded blob is a 16-byte MD5-sized hash, a 4-byte
									// big-endian inflated length, then zlib data; the hash is read
									// but not checked here.
									byte[] hash = new byte[MessageDigest.getInstance("MD5").getDigestLength()];
									if (catalog.length < hash.length + 4) {
										throw new IOException("catalog data too short: " + catalog.length);
									}
									DataInputStream din = new DataInputStream(new ByteArrayInputStream(catalog));
									din.readFully(hash);
									
									int len = din.readInt();
									if (len < 0) {
										din.close();
										throw new IOException("invalid catalog length: " + len);
									}
									// The rest of the blob is the compressed data; for a 120-byte
									// blob that is 120 - 16 - 4 = 100 bytes.
									byte[] z = new byte[catalog.length - hash.length - 4];
									din.readFully(z);
									din.close();
									
									// The initial buffer is capped by the declared length; with
									// len 5000 and 100 compressed bytes it starts at min(5000,
									// max(100, 32)) = 100.
									ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(len, Math.max(z.length, 32)));
									InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(z));
									int nextByte;
									while ((nextByte = in.read()) != -1) {
										// Inflation stops with an error once the output would go
										// past the declared length, so a bad or hostile blob
										// cannot grow the buffer past len.
										if (bout.size() >= len) {
											in.close();
											throw new IOException("catalog exceeds declared length " + len);
										}
										bout.write(nextByte);
									}
									in.close();
									
									// The new catalog replaces the old one and is written to the
									// catalog file before login success is reported.
									Catalog catalogData = new Catalog(new ByteArrayResource(bout.toByteArray()));
									context.setCatalog(catalogData);
									context.saveToFile();
								}
								listener.onLogin(LoginError.LOGIN_SUCCESS, null);
							} catch (Exception e) {
								LOG.warn("catalog load failed");
								LOG.debug("", e);
								// A broken download still counts as a successful login when an
								// earlier catalog is available; only with no catalog at all does
								// it report an error.
								if (context.getCatalog() == null) {
									listener.onLogin(LoginError.LOGIN_ERROR, e.getMessage());
								} else {
									listener.onLogin(LoginError.LOGIN_SUCCESS, null);
								}
							}
						}
					} else {
						List<TableListener> listeners = listenersByTable.get(tableName);
						if (listeners != null) {
							for (TableListener table : listeners) {
								// Each listener gets its own row list; an empty reply signals the
								// end of that request's data through onDataComplete.
								if (data.size() > 0) {
									Catalog.Table structure = findTable(tableName);
									if (structure != null) {
										List<Row> rows = new ArrayList<Row>();
										for (Map<Integer, String> map : data) {
											rows.add(new MessageRecord(structure, map));
										}
										table.onData(requestId, tableName, rows);
									}
								} else {
									table.onDataComplete(requestId, tableName);
								}
							}
						}
					}
				} else if (message instanceof SliceReply) {
					String tableName = ((SliceReply)message).tableName.toUpperCase();
					String requestId = ((SliceReply)message).requestId;
					List<Map<Integer, String>> data = ((SliceReply)message).data;
					List<TableListener> listeners = listenersByTable.get(tableName);
					if (listeners != null) {
						for (TableListener table : listeners) {
							if (data.size() > 0) {
								// Slice replies are dispatched the same way as data replies, keyed
								// by table name and request id.
								Catalog.Table structure = findTable(tableName);
								if (structure != null) {
									List<Row> rows = new ArrayList<Row>();
									for (Map<Integer, String> map : data) {
										rows.add(new MessageRecord(structure, map));
									}
									table.onData(requestId, tableName, rows);
								}
							} else {
								table.onDataComplete(requestId, tableName);
							}
						}
					}
				} else if (message instanceof RecordInsert) {
					String tableName = ((RecordInsert)message).tableName.toUpperCase();
					Map<Integer, String> data = ((RecordInsert)message).data;
					List<TableListener> listeners = listenersByTable.get(tableName);
					if (listeners != null) {
						for (TableListener listener : listeners) {
							Catalog.Table structure = findTable(tableName);
							if (structure != null) {
								listener.onInsert(tableName, new MessageRecord(structure, data));
							}
						}
					}
				} else if (message instanceof RecordPartInsert) {
					String tableName = ((RecordPartInsert)message).tableName.toUpperCase();
					Map<Integer, String> data = ((RecordPartInsert)message).data;
					List<TableListener> listeners = listenersByTable.get(tableName);
					if (listeners != null) {
						for (TableListener listener : listeners) {
							Catalog.Table structure = findTable(tableName);
							if (structure != null) {
								MessageRecord record = new MessageRecord(structure, data);
								// A partial insert becomes onPartInsert only when the server
								// announced support and the caller enabled it; otherwise listeners
								// see it as an ordinary insert.
								if (context.isPartInsertSupported() && context.isPartInsert()) {
									listener.onPartInsert(tableName, record);
								} else {
									listener.onInsert(tableName, record);
								}
							}
						}
					}
				} else if (message instanceof RecordUpdate) {
					String tableName = ((RecordUpdate)message).tableName.toUpperCase();
					Map<Integer, String> data = ((RecordUpdate)message).data;
					List<TableListener> listeners = listenersByTable.get(tableName);
					if (listeners != null) {
						for (TableListener listener : listeners) {
							Catalog.Table structure = findTable(tableName);
							if (structure != null) {
								listener.onModify(tableName, new MessageRecord(structure, data));
							}
						}
					}
				} else if (message instanceof RecordDelete) {
					String tableName = ((RecordDelete)message).tableName.toUpperCase();
					Long recordId = ((RecordDelete)message).recordId;
					List<TableListener> listeners = listenersByTable.get(tableName);
					if (listeners != null) {
						for (TableListener listener : listeners) {
							// Deletes carry only the record id, so no row is built and the catalog
							// is not consulted.
							listener.onDelete(tableName, recordId);
						}
					}
				} else if (message instanceof TableClear) {
					String tableName = ((TableClear)message).tableName.toUpperCase();
					List<TableListener> listeners = listenersByTable.get(tableName);
					if (listeners != null) {
						for (TableListener listener : listeners) {
							listener.onClear(tableName);
						}
					}
				}
			} catch (Exception e) {
				// Any failure while handling a packet, including a ClientException from findTable
				// or send, leaves the callback as an unchecked ClientRuntimeException.
				throw new ClientRuntimeException(e);
			}
		}

		private ProtocolMessage unwrapAddressed(AddressedMessage message)
				throws MessageParseException, IOException {
			final StringBuffer sb = new StringBuffer(message.embeddedMessage.length() + 2);
			// the embedded message is framed by file separator characters
			sb.append('\u001c');
			sb.append(message.embeddedMessage);
			sb.append('\u001c');
			// The framed text is parsed with the same parser as raw packets.
			return new MessageParser(sb.toString()).parse();
		}

		@Override
		public void onClose(AsyncConnection connection, Exception error) {
			LOG.debug("connection closed {} {}", connection, error);
			listenersByTable.clear();
			// Each entry is removed before its listener is closed, so a later TableKey removal
			// finds nothing and sends no unsubscribe over the dead connection.
			for (Iterator<Map.Entry<TableKey, Pair<String, TableListener>>> it = closeHandlers.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<TableKey, Pair<String, TableListener>> entry = it.next();
				it.remove();
				String tableName = entry.getValue().getFirst();
				entry.getValue().getSecond().onClose(tableName);
			}
			closeHandlers.clear();
			// The connection-lost notice gets the error's text, or null for an orderly close.
			listener.onConnectionLost(error == null ? null : error.toString());
		}
	}
	
}
