/*
 * Runs one thread that multiplexes many non-blocking socket connections over a java.nio Selector
 * and turns readiness events into listener callbacks. Other threads never change keys themselves.
 * They put SelectorTask objects on a concurrent queue and wake the selector, and run drains that
 * queue after each select, so registration, interest changes, closing and timeout firing all
 * happen on the selector thread. Incoming bytes may pass through a BlockSource codec that splits
 * them into messages, and outgoing bytes go through a per-connection queue that is written as the
 * socket accepts them. A Timer runs a TimeoutChecker per connection, which only posts tasks back
 * to that queue.
 */
package ru.solnetra.asynchio;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.io.ByteStreams;
import ru.solnetra.queue.PersistentQueue;

public class AsynchSelector implements Runnable {

	private static Logger log = LoggerFactory.getLogger(AsynchSelector.class);

	/**
	 * When true, start registers and stop unregisters this object with JmxRegistrar under its
	 * name, so it has to be set before start.
	 */
	private boolean jmxEnabled = true;

	private String name;

	private Selector selector;

	private Thread thread = null;

	/**
	 * Holds the registered connections and their keys. Only TASK_START, unregister (via hardClose)
	 * and releaseResources (after the thread has joined) touch it.
	 */
	private HashMap<SocketConnection, SelectionKey> keys = new HashMap<SocketConnection, SelectionKey>();

	/**
	 * Work handed to the selector thread. Any thread may add to it, only run polls it, and
	 * releaseResources discards whatever is left.
	 */
	private Queue<SelectorTask> tasks = new ConcurrentLinkedQueue<SelectorTask>();

	private Timer timer;

	/**
	 * True while the loop is handling events or tasks. While it is set, wakeSelector skips the
	 * wakeup because the loop will poll the queue again before it next blocks.
	 */
	private volatile boolean processing = false;

	private volatile boolean stopRequested = false;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance for stamping
	 * connection creation times.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>(){
		protected SimpleDateFormat createFormat(){
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		}
		@Override
		protected SimpleDateFormat initialValue(){
			return createFormat();
		}
	};
	
	public AsynchSelector() throws IOException {
		this("asynchIO");
	}

	public AsynchSelector(String name) throws IOException {
		this.name = name;
		selector = Selector.open();
	}

	public void setJmxEnabled(boolean jmxEnabled) {
		this.jmxEnabled = jmxEnabled;
	}

	/**
	 * Can run again after stop. stop closes the selector, so a closed one is reopened here, and a
	 * fresh Timer is created because a cancelled Timer cannot be reused.
	 */
	public synchronized void start(){
		if(thread != null) throw new RuntimeException("already started");
		stopRequested = false;
		if(!selector.isOpen()){
			try{
				selector = Selector.open();
			}catch(IOException ex){
				throw new RuntimeException(ex);
			}
		}
		timer = new Timer("timer for " + name);
		thread = new Thread(this, name);
		thread.start();
		if(jmxEnabled) JmxRegistrar.register(this, name == null ? toString() : name);
	}
	
	/**
	 * Must be called from another thread because it joins the selector thread. wakeup makes select
	 * return so the loop sees stopRequested. The finally block releases resources even if the join
	 * is interrupted.
	 */
	public synchronized void stop(){
		if(jmxEnabled) JmxRegistrar.unregister(this, name == null ? toString() : name);

		if(thread == Thread.currentThread()) throw new RuntimeException("stop() from selector thread is not supported");
		
		if(timer != null) timer.cancel();

		if(thread == null) return;
		
		try{
			stopRequested = true;
			selector.wakeup();

			try{
				thread.join();
			}catch(InterruptedException e){
				log.error(e.toString(), e);
			}
		}finally{
			thread = null;
			releaseResources();
		}
	}

	/**
	 * Closes the selector and every still-registered channel, and reports a "selector is closing"
	 * cause to each listener's onClose. It iterates over a copy of the key set.
	 */
	private void releaseResources(){
		try{
			selector.close();
		}catch(IOException ex){
			log.error(ex.toString(), ex);
		}
		timer.cancel();
		tasks.clear();
		for(SocketConnection conn : new ArrayList<SocketConnection>(keys.keySet())){
			try{
				conn.channel.close();
			}catch(Exception ex){
				log.error(ex.toString(), ex);
			}
			try{
				conn.listener.onClose(conn, new RuntimeException("selector is closing"));
			}catch(Exception ex){
				log.error(ex.toString(), ex);
			}
		}
	}

	/**
	 * Only switches the channel to non-blocking and wraps it. Nothing is registered until the
	 * connection's start posts TASK_START.
	 */
	public AsyncConnection createConnection(SocketChannel channel, ConnectionListener listener) throws IOException {
		channel.configureBlocking(false);
		return new SocketConnection(channel, listener);
	}

	@Override
	public void run(){
		try{
			while(!stopRequested){
				try{
	
					// Blocks until a channel is ready or wakeup is called. After a wakeup num may
					// be 0, and the task loop below still runs.
					int num = selector.select();
					processing = true;
					if(stopRequested) return;
	
					if(num > 0){
						Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
						SelectionKey key;
						while(keys.hasNext()){
							key = keys.next();
							// The key must leave the selected set here, otherwise the Selector
							// keeps reporting it on later selects.
							keys.remove();
	
							if(key.isReadable() || key.isWritable()){
								SocketConnection connection = (SocketConnection)key.attachment();
								try{
									if(!connection.readClosed){
										if(key.isReadable()){
											byte[] rawData = connection.doRead();
											if(rawData != null && rawData.length != 0){
												if(log.isTraceEnabled()) logRead(connection, rawData);
												// Bytes that arrive after a close was requested are
												// read off the socket but not delivered.
												if(!connection.closing){
													if(connection.codec != null){
														try{
															connection.codec.feed(rawData);
															// One read may complete several messages, so
															// nextMessage is drained until it returns null. A
															// listener failure closes the connection and stops
															// draining.
															while(true){
																InputStream data = connection.codec.nextMessage();
																if(data == null) break;
																byte[] messageBytes = ByteStreams.toByteArray(data);
																try{
																	connection.getListener().onRead(connection, messageBytes);
																}catch(Exception ex){
																	log.error("listener.onRead failed: " + ex, ex);
																	connection.hardClose(ex);																
																	break;
																}
															}
														}catch(Exception ex){
															log.error("packet extraction failed: " + ex, ex);
															connection.hardClose(ex);
														}
													}else{
														try{
															connection.getListener().onRead(connection, rawData);
														}catch(Exception ex){
															log.error("listener.onRead failed: " + ex, ex);
															connection.hardClose(ex);
														}
													}
												}
											}
										}
									}
									if(!connection.outputClosed){
										if(key.isWritable()){
											// doWrite returns false once the queue is empty. Write
											// interest is then dropped so select stops waking for
											// a writable socket, and the listener gets onWrite to
											// supply more. If a graceful close is pending, the
											// close task is posted again now that the queue has
											// drained.
											if(!connection.doWrite()){
												if(!connection.closing){
													key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
													try{
														connection.getListener().onWrite(connection);
													}catch(Exception ex){
														log.error("listener.onWrite failed: " + ex, ex);
														connection.hardClose(ex);
													}
												}else{
													tasks.add(new SelectorTask(SelectorTask.TASK_CLOSE, connection));
												}								
											}
										}
									}
								}catch(Exception ex){
									log.error(ex.toString(), ex);
									connection.hardClose(ex);
								}
							}
						}
					}

					while(true){
						// processing is cleared before each poll, so a task added right after an
						// empty poll still causes a real wakeup through wakeSelector.
						processing = false;
						SelectorTask task = tasks.poll();
						if(task == null) break;
						processing = true;
	
						SocketChannel channel = task.getConnection().channel;
						switch(task.getType()){
							// Posted by write when the queue goes from empty to one entry. It
							// turns write interest on and restarts the write-timeout clock; with
							// writeTimeout 0 the clock stays 0, which keeps the check off.
							case SelectorTask.TASK_WRITE_READY:
								if(!task.getConnection().outputClosed){
									SelectionKey keySW = channel.keyFor(selector);
									keySW.interestOps(keySW.interestOps() | SelectionKey.OP_WRITE);
									task.getConnection().lastWriteTime = 0;
									task.getConnection().updateWriteTime();
								}
								break;
							case SelectorTask.TASK_CLOSE:
								// data is null for an immediate close, and a timeout in
								// milliseconds for a graceful one (60000 from close(false)); a
								// TimeoutChecker posts it without data. Setting lastReadTime to 0
								// switches the read-timeout check off.
								Integer disconnectTimeout = (Integer)task.getData();
								task.getConnection().lastReadTime = 0;
								if(!task.getConnection().closing){
									log.error("task.getConnection().closing is not set!");
									task.getConnection().closing = true;
								}
								if(!task.getConnection().closed){
									try{
										log.debug("TASK_CLOSE: " + task.getConnection());
										// with a timeout the pending writes are flushed first
										if(disconnectTimeout == null || task.getConnection().isWriteQueueEmpty()){
											// Sends FIN, then reads and discards whatever the peer
											// still has pending, stopping at the first read that
											// returns 0 or -1, before the channel is closed.
											task.getConnection().shutdownOutput();
											if(!task.getConnection().readClosed){
												do{
													task.getConnection().readBuffer.clear();
												}while(channel.read(task.getConnection().readBuffer) > 0);
											}


											task.getConnection().hardClose(null);
											
										}else{
											// With data still queued the connection stays open.
											// Either the write path posts TASK_CLOSE again once
											// the queue drains, or the TimeoutChecker posts a
											// data-less TASK_CLOSE after the timeout, which then
											// closes without waiting.
											task.getConnection().startCloseTimeout(disconnectTimeout);
										}
									}catch(IOException ex){
										log.error("{} {}", ex.getMessage(), task.getConnection().toString());
										task.getConnection().hardClose(ex);
									}
								}
								break;
							case SelectorTask.TASK_READ_READY:
								if(task.getConnection().readClosed) break;
								SelectionKey keyRR = channel.keyFor(selector);
								keyRR.interestOps(keyRR.interestOps() | SelectionKey.OP_READ);
								break;
							case SelectorTask.TASK_STOP_READ:
								if(task.getConnection().readClosed) break;
								SelectionKey keySR = channel.keyFor(selector);
								keySR.interestOps(keySR.interestOps() & ~SelectionKey.OP_READ);
								break;
							// Gives the listener an onWrite only if nothing has been queued yet.
							case SelectorTask.TASK_CONNECT_FINISH:
								try{
									if(task.getConnection().isWriteQueueEmpty()){
										task.getConnection().getListener().onWrite(task.getConnection());
									}
								}catch(Exception ex){
									log.error("listener.onWrite failed: " + ex, ex);
									task.getConnection().hardClose(ex);
								}
								break;
							// Registers for both read and write, with the connection as the key
							// attachment, and containsKey makes a repeated start a no-op. With an
							// empty queue the first write readiness makes doWrite return false, so
							// the listener gets its first onWrite and write interest is dropped.
							case SelectorTask.TASK_START:
								try{
									if(!keys.containsKey(task.getConnection())){
										SelectionKey scKey = task.getConnection().channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, task.getConnection());
										keys.put(task.getConnection(), scKey);
									}									
								}catch(Exception ex){
									log.error(ex.toString(), ex);	
									task.getConnection().hardClose(ex);
								}
								break;
							// The running checker is cancelled and a new one is scheduled from the
							// smallest active timeout. lastReadTime restarts so the new read
							// timeout counts from now.
							case SelectorTask.TASK_SET_TIMEOUT:
								task.getConnection().timeoutTask.cancel();
								task.getConnection().lastReadTime = System.currentTimeMillis();
								task.getConnection().readTimeout = (Integer)task.getData();
								task.getConnection().readTimeoutHandler = (TimeoutHandler)task.getExtra();
								task.getConnection().scheduleTimeouts();
								break;
							case SelectorTask.TASK_SET_WRITE_TIMEOUT:
								task.getConnection().timeoutTask.cancel();
								task.getConnection().writeTimeout = (Integer)task.getData();
								task.getConnection().writeTimeoutHandler = (TimeoutHandler)task.getExtra();
								task.getConnection().scheduleTimeouts();
								break;
							// After the handler runs, the read clock restarts, so an idle
							// connection gets the handler about once per readTimeout rather than
							// on every check.
							case SelectorTask.TASK_FIRE_READ_TIMEOUT:
								if(task.getConnection().readClosed) break;
								if(task.getConnection().readTimeoutHandler != null){
									try{
										task.getConnection().readTimeoutHandler.onTimeout(task.getConnection());
									}catch(Exception ex){
										log.error("readTimeoutHandler.onTimeout failed: " + ex, ex);	
										task.getConnection().hardClose(ex);
									}
									task.getConnection().updateReadTime();
								}
								break;
							case SelectorTask.TASK_FIRE_WRITE_TIMEOUT:
								if(task.getConnection().outputClosed) break;
								if(task.getConnection().writeTimeoutHandler != null){
									try{
										task.getConnection().writeTimeoutHandler.onTimeout(task.getConnection());
									}catch(Exception ex){
										log.error("writeTimeoutHandler.onTimeout failed: " + ex, ex);	
										task.getConnection().hardClose(ex);
									}
									// The write clock restarts only while data is still queued.
									if(!task.getConnection().isWriteQueueEmpty()) task.getConnection().updateWriteTime();
								}
								break;
							default:
								throw new RuntimeException("unknown selector task");
						}
					}
				}catch(Exception ex){
					log.error("exception in selector loop: " + ex, ex);
				}
			}
		}catch(Throwable ex){
			log.error("server io thread failed: " + ex, ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Cancelling the key stops the selector from reporting this channel. Removing the map entry
	 * keeps releaseResources from closing it again.
	 */
	private void unregister(SocketConnection connection) {
		SelectionKey key = keys.get(connection);
		if(key != null) key.cancel();
		keys.remove(connection);
	}

	private void logRead(SocketConnection connection, byte[] data) {
		log.trace("read: " + connection + ", size=" + data.length + ": " + decodeText(data));
	}

	/**
	 * Used only for trace logging. Bytes are shown as windows-1251 text, falling back to the
	 * platform charset if that charset is unavailable.
	 */
	private String decodeText(byte[] data) {
		try{
			return new String(data, "windows-1251");
		}catch(UnsupportedEncodingException ex){
			log.error(ex.toString(), ex);
			return new String(data);
		}
	}

	private void logWrite(SocketConnection connection, byte[] data) {
		log.trace("write: " + connection + ", size=" + data.length + ": " + decodeText(data));
	}

	/**
	 * A unit of work for the selector thread: a type code, the target connection, and up to two
	 * payloads whose meaning depends on the type, such as a timeout and its handler.
	 */
	private class SelectorTask {

		public static final int TASK_CLOSE = 1;

		public static final int TASK_START = 6;

		public static final int TASK_READ_READY = 2;

		public static final int TASK_STOP_READ = 3;

		public static final int TASK_WRITE_READY = 0;

		public static final int TASK_SET_TIMEOUT = 10;

		public static final int TASK_SET_WRITE_TIMEOUT = 11;

		public static final int TASK_FIRE_READ_TIMEOUT = 8;

		public static final int TASK_FIRE_WRITE_TIMEOUT = 9;


		public static final int TASK_CONNECT_FINISH = 5;

		private int type;
		private SocketConnection connection;
		private Object data;
		private Object extra;

		public SelectorTask(int type, SocketConnection connection) {
			this(type, connection, null, null);
		}

		public SelectorTask(int type, SocketConnection connection, Object data) {
			this(type, connection, data, null);
		}

		public SelectorTask(int type, SocketConnection connection, Object data, Object extra) {
			this.type = type;
			this.connection = connection;
			this.data = data;
			this.extra = extra;
		}

		public int getType() {
			return type;
		}

		public SocketConnection getConnection() {
			return connection;
		}

		public Object getData() {
			return data;
		}

		public Object getExtra() {
			return extra;
		}

	}

	/**
	 * Runs on the Timer thread and never touches the channel or its key; it only compares clocks
	 * and posts tasks. A zero start time switches that check off. The weak reference lets an
	 * abandoned connection be collected even though the Timer still holds this task.
	 */
	private class TimeoutChecker extends TimerTask {

		private WeakReference<SocketConnection> connectionRef;

		private TimeoutChecker(SocketConnection conn){
			this.connectionRef = new WeakReference<SocketConnection>(conn);
		}

		@Override
		public void run(){
			SocketConnection connection = connectionRef.get();
			if(connection == null) return;
			long currentTime = System.currentTimeMillis();
			// Example: with readTimeout 30000 and lastReadTime at t, the first check after t+30000
			// posts TASK_FIRE_READ_TIMEOUT. Checks run every 3000 ms, so the task comes within one
			// period of the deadline.
			if(connection.readTimeout > 0 && connection.lastReadTime != 0 && currentTime - connection.lastReadTime > connection.readTimeout){
				tasks.add(new SelectorTask(SelectorTask.TASK_FIRE_READ_TIMEOUT, connection));
				selector.wakeup();
			}
			if(connection.writeTimeout > 0 && connection.lastWriteTime != 0 && currentTime - connection.lastWriteTime > connection.writeTimeout){
				tasks.add(new SelectorTask(SelectorTask.TASK_FIRE_WRITE_TIMEOUT, connection));
				selector.wakeup();
			}
			if(connection.closeTimeout > 0 && connection.closeStartTime != 0 && currentTime - connection.closeStartTime > connection.closeTimeout){
				log.debug("write queue on close timeout: " + connection);
				tasks.add(new SelectorTask(SelectorTask.TASK_CLOSE, connection));
				selector.wakeup();
			}
		}

	}

	/**
	 * Per-connection state shared between caller threads and the selector thread. Callers queue
	 * writes and post tasks, while reads, writes, interest changes and closing run on the selector
	 * thread. The close stages are: closing when a close is requested, readClosed and outputClosed
	 * as each direction ends, and closed once hardClose has run.
	 */
	private class SocketConnection implements AsyncConnection {

		private SocketChannel channel;
		private ConnectionListener listener;
		private String name;
		private InetSocketAddress remoteAddress;

		private ByteBuffer readBuffer = ByteBuffer.allocate(8096);
		private ByteBuffer writeBuffer = ByteBuffer.allocate(8096);
		private PersistentQueue<byte[]> writeQueue = new PersistentQueue<byte[]>(50*1024*1024, new PersistentQueue.Sizer<byte[]>(){
			@Override
			public int measure(byte[] data) {
				return data.length;
			}			
		});
		/**
		 * Counts queued messages, so write can detect the move from empty to one entry and
		 * isWriteQueueEmpty can be read from any thread.
		 */
		private AtomicInteger pendingWrites = new AtomicInteger(0);
		/**
		 * How many bytes of the head message are already sent. A message larger than writeBuffer
		 * goes out in chunks over several doWrite calls.
		 */
		private int writeOffset = 0;

		private Object attachment;

		private BlockSource codec = null;

		private volatile boolean started = false;

		private String createdAt = AsynchSelector.dateFormat.get().format(new Date());

		private volatile boolean closing = false;
		private volatile boolean readClosed = false;
		private volatile boolean outputClosed = false;
		private boolean closed;

		private int readTimeout = 0;
		private TimeoutHandler readTimeoutHandler = null;
		private int writeTimeout = 0;
		private TimeoutHandler writeTimeoutHandler = null;
		private int closeTimeout = 0;

		private TimerTask timeoutTask = new TimeoutChecker(this);

		private long lastReadTime = 0;
		private long lastWriteTime = 0;
		private long closeStartTime = 0;

		private SSLEngine sslEngine;
		private int appBufferSize;
		private int packetBufferSize;
		protected ByteBuffer appBuffer;
		private ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
		private boolean handshakeDone;

		public SocketConnection(SocketChannel channel, ConnectionListener listener) {
			this.channel = channel;
			this.listener = listener;
			name = channel.socket().getLocalSocketAddress() + " <-> " + channel.socket().getRemoteSocketAddress();
			remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
			writeQueue.setPrefix("asynchioWriteQueue");
		}

		public ConnectionListener getListener(){
			return listener;
		}

		/**
		 * Returns newly read plaintext bytes, or null when nothing new is available, during a TLS
		 * handshake, or at end of stream. At end of stream a CloseAwareListener gets onReadClosed
		 * and decides for itself, while any other listener leads to a graceful close task.
		 */
		byte[] doRead() throws IOException {
			if(sslEngine != null && !handshakeDone){
				log.debug("doRead while handshaking");
				return null;
			}

			// The buffer is reset only when it has no space left. A plain read consumes every
			// byte, leaving position equal to limit, so each plain read starts from an empty
			// buffer.
			if(!readBuffer.hasRemaining()){
				readBuffer.clear();
				if(appBuffer != null){
					appBuffer.clear();
				}
			}

			if(channel.read(readBuffer) < 0){
				readClosed = true;								
				if(!closing){
					log.debug("read closed by " + this);
				}
				try{
					if(!closing && isReadCloseAware()){
						try{
							((CloseAwareListener)listener).onReadClosed(this);						
						}catch(Exception ex){
							log.error("listener.onReadClosed failed: " + ex, ex);								
							hardClose(ex);							
						}
					}
					if(!isReadCloseAware()){
						closing = true;
						tasks.add(new SelectorTask(SelectorTask.TASK_CLOSE, this));
						wakeSelector();
					}
				}catch(NoClassDefFoundError ex){
					log.warn("", ex);
					hardClose(null);
				}

				return null;
			}

			readBuffer.flip();
			if(readBuffer.remaining() > 0){
				if(sslEngine == null){
					byte[] rawData = new byte[readBuffer.remaining()];
					readBuffer.get(rawData);
					lastReadTime = 0;
					updateReadTime();
					return rawData;
				}else{
					// Unwrapping repeats while ciphertext remains and the last step either
					// succeeded or grew appBuffer. BUFFER_UNDERFLOW ends the loop to wait for more
					// bytes.
					while(true){
						SSLEngineResult result = sslEngine.unwrap(readBuffer, appBuffer);
						log.trace("doRead: status={}, consumed={}, produced={}", new Object[]{result.getStatus(), result.bytesConsumed(), result.bytesProduced()});
						switch(result.getStatus()){
							case OK:
								if(readBuffer.hasRemaining()){
									readBuffer.compact();
									readBuffer.flip();
								}
								break;
							case BUFFER_OVERFLOW:
								// The new buffer is twice appBufferSize and keeps the plaintext
								// already produced before unwrapping again.
								ByteBuffer largerAppBuffer = ByteBuffer.allocate(appBufferSize * 2);
								appBuffer.flip();
								largerAppBuffer.put(appBuffer);
								appBuffer = largerAppBuffer;
								break;
							case BUFFER_UNDERFLOW:
								if(packetBufferSize > readBuffer.capacity()){
									ByteBuffer rb = ByteBuffer.allocate(packetBufferSize);
									if(readBuffer.position() > 0){
										readBuffer.flip();
									}
									rb.put(readBuffer);
									readBuffer = rb;
								}
								if(readBuffer.position() == 0){
									readBuffer.compact();
								}
								break;
						}
						if(readBuffer.hasRemaining() && (result.getStatus() == Status.OK || result.getStatus() == Status.BUFFER_OVERFLOW)){
							continue;
						}
						break;
					}

					// An unwrap that produced no plaintext, such as a record that is still
					// incomplete, gives null, so the caller delivers nothing.
					if(appBuffer.position() == 0) return null;

					appBuffer.flip();

					byte[] rawData = new byte[appBuffer.remaining()];
					appBuffer.get(rawData);

					appBuffer.clear();

					lastReadTime = 0;
					updateReadTime();
					return rawData;
				}
			}

			return null;
		}

		/**
		 * Skips the wakeup when the queue is empty or the loop is already processing. Setting
		 * processing here keeps a burst of posts from waking the selector more than once.
		 */
		private void wakeSelector(){
			if(tasks.isEmpty() || processing) return;
			processing = true;
			selector.wakeup();
		}

		private void updateReadTime() {
			if(readTimeout > 0) lastReadTime = System.currentTimeMillis();
		}

		private boolean isReadCloseAware(){
			return listener instanceof CloseAwareListener;
		}

		/**
		 * Sends at most one writeBuffer of the head message per call and returns true while
		 * anything remains queued. Example: a 20000-byte message in the 8096-byte plain buffer
		 * takes three calls of 8096, 8096 and 3808 bytes if the socket accepts each chunk whole,
		 * and only the last call removes it from the queue.
		 */
		boolean doWrite() throws IOException, InterruptedException {
			if(sslEngine != null && !handshakeDone) {
				log.debug("doWrite while handshaking");
				return false;
			}

			int written = 0;

			if(pendingWrites.get() != 0){
				byte[] rawData = writeQueue.peek();
				if(writeOffset == 0 && log.isTraceEnabled()) logWrite(this, rawData);
				writeBuffer.clear();
				writeBuffer.put(rawData, writeOffset, Math.min(rawData.length - writeOffset, writeBuffer.remaining()));
				writeBuffer.flip();

				if(sslEngine == null){
					written = channel.write(writeBuffer);
				}else{
					ByteBuffer dst = ByteBuffer.allocate(packetBufferSize);
					SSLEngineResult result;
					do{
						if(writeBuffer.position() > 0){
							writeBuffer.flip();
						}
						result = sslEngine.wrap(writeBuffer, dst);
						switch(result.getStatus()){
							case OK:
								break;
							case BUFFER_OVERFLOW:
								ByteBuffer newDst = ByteBuffer.allocate(packetBufferSize + dst.position());
								dst.flip();
								newDst.put(dst);
								dst = newDst;
								break;
							case BUFFER_UNDERFLOW:
								if(appBufferSize > writeBuffer.capacity()){
									ByteBuffer wb = ByteBuffer.allocate(appBufferSize);
									if(writeBuffer.position() > 0){
										writeBuffer.flip();
									}
									wb.put(writeBuffer);
									writeBuffer = wb;
								}
								break;
						}
						if(!Arrays.asList(Status.OK, Status.CLOSED, Status.BUFFER_UNDERFLOW).contains(result.getStatus())){
							continue;
						}
						break;
					}while(true);
					
					if( (dst.position() > 0 && result.getStatus() != Status.BUFFER_UNDERFLOW) ){
						dst.flip();
						channel.write(dst);
						written = result.bytesConsumed();
						log.trace("doWrite: status={}, consumed={}, produced={}", new Object[]{result.getStatus(), result.bytesConsumed(), result.bytesProduced()});
					}
				}
				// lastWriteTime is zeroed and set again only while more remains, so an emptied
				// queue leaves the write-timeout check off.
				if(written > 0) lastWriteTime = 0;

				writeOffset += written;
				if(writeOffset != rawData.length){
					if(written > 0) updateWriteTime();
					return true;
				}else{
					writeOffset = 0;
					writeQueue.poll(0);
					pendingWrites.decrementAndGet();
				}
			}
			
			if(pendingWrites.get() != 0){
				if(written > 0) updateWriteTime();
				return true;
			}

			return false;
		}

		private void updateWriteTime() {
			if(writeTimeout > 0) lastWriteTime = System.currentTimeMillis();
		}

		private void startCloseTimeout(int closeTimeout) {
			if(closeTimeout <= 0) throw new RuntimeException("invalid timeout: " + closeTimeout);
			// closeStartTime is set only once, so repeated graceful closes do not push the
			// deadline back.
			if(this.closeStartTime == 0) this.closeStartTime = System.currentTimeMillis();
			// the close timeout is only checked by the timeout task, so reschedule it
			this.closeTimeout = closeTimeout;
			timeoutTask.cancel();
			scheduleTimeouts();
		}

		/**
		 * Gates write: data is accepted while output is open and either reading is still open or
		 * the listener handles a half-closed connection itself.
		 */
		private boolean canRead(){
			if(!outputClosed && (!readClosed || isReadCloseAware())) return true;
			return false;
		}

		@Override
		public void write(byte[] data) {
			// Data is dropped silently once closing starts or the selector has closed.
			if(data == null || !canRead() || closing || !selector.isOpen()) return;
			if(!started) throw new RuntimeException("connection must be started first");
			

			writeQueue.offer(data);
			// Only the move from empty to one entry posts TASK_WRITE_READY. Later messages are
			// taken by doWrite while write interest stays on.
			if(pendingWrites.incrementAndGet() == 1){
				tasks.add(new SelectorTask(SelectorTask.TASK_WRITE_READY, this));
				wakeSelector();
			}
		}

		public boolean isWriteQueueEmpty() {
			return pendingWrites.get() == 0;
		}

		/**
		 * immediate true shuts down and drains on the selector thread at once. Otherwise queued
		 * data gets up to 60000 ms to flush before the close is forced.
		 */
		@Override
		public void close(boolean immediate) {
			if(!selector.isOpen()) return;
			closing = true;
			tasks.add(new SelectorTask(SelectorTask.TASK_CLOSE, this, immediate ? null : 60000));
			wakeSelector();
		}

		/**
		 * The closed flag makes repeat calls no-ops. Otherwise it marks every stage, drops the key
		 * and the checker, closes the channel and the TLS engine, and then notifies the listener.
		 */
		private void hardClose(Exception closeCause){
			if(closed) return;
			log.debug("closing connection: " + this);
			if(thread != null && thread.isAlive() && Thread.currentThread() != thread) log.error("hardClose() must be called from selector thread", new RuntimeException());

			closing = true;
			readClosed = true;
			outputClosed = true;
			closed = true;
			unregister(this);
			timeoutTask.cancel();
			try{
				channel.close();
			}catch(IOException ex){
				log.error("socketChannel.close() failed: " + ex, ex);
			}
			if(sslEngine != null){
				try{
					if(sslEngine.getUseClientMode()){
						sslEngine.closeInbound();
					}else{
						sslEngine.closeOutbound();
					}
				}catch(SSLException ex){
					log.error("", ex);
				}
				handshakeDone = false;
				sslEngine = null;
			}
			try{
				listener.onClose(this, closeCause);
			}catch(Exception ex){
				log.error("listener.onClose failed: " + ex, ex);
			}
		}

		private void shutdownOutput() throws IOException {
			outputClosed = true;
			if(!closed){
				try{
					channel.socket().shutdownOutput();
				}catch(SocketException ex){
					log.debug(ex.toString());
				}				
			}
		}

		@Override
		public boolean isClosing() {
			return closing;
		}

		@Override
		public void setTimeout(int readTimeout, TimeoutHandler handler) {
			// Accepts either readTimeout 0 with a null handler, which turns the read timeout off,
			// or a positive timeout with a handler. Anything else throws.
			if(!(readTimeout >= 0 && (readTimeout <= 0 || handler != null) && (readTimeout != 0 || handler == null))) throw new IllegalArgumentException();
			tasks.add(new SelectorTask(SelectorTask.TASK_SET_TIMEOUT, this, readTimeout, handler));
			wakeSelector();
		}

		@Override
		public void setAttachment(Object attachment) {
			this.attachment = attachment;
		}

		@Override
		public void setCodec(BlockSource codec) {
			this.codec = codec;
		}

		/**
		 * Requires the selector thread to be running. The connection is registered only when
		 * TASK_START runs, and write throws until started is set.
		 */
		@Override
		public void start() {
			if(thread == null) throw new RuntimeException("asynchIO is not started");
			if(!selector.isOpen()) return;
			started = true;
			tasks.add(new SelectorTask(SelectorTask.TASK_START, this));
			wakeSelector();
		}

		@Override
		public String toString() {
			if(closed) return name + " closed";
			if(closing) return name + " closing";
			return name;
		}

		/**
		 * Takes the smallest non-zero timeout and checks ten times within it, never more often
		 * than every 1 ms. Example: readTimeout 30000 and writeTimeout 5000 give a 500 ms period.
		 * With all three at zero no checker is scheduled.
		 */
		private void scheduleTimeouts() {
			int checkTimeout = 0;
			if(readTimeout != 0){
				checkTimeout = readTimeout;
			}
			if(writeTimeout != 0 && (writeTimeout < checkTimeout || checkTimeout == 0)){
				checkTimeout = writeTimeout;
			}
			if(closeTimeout != 0 && (closeTimeout < checkTimeout || checkTimeout == 0)){
				checkTimeout = closeTimeout;
			}
			if(checkTimeout != 0){
				this.timeoutTask = new TimeoutChecker(this);
				int timeoutPeriod = Math.max(1, checkTimeout/10);
				timer.scheduleAtFixedRate(this.timeoutTask, timeoutPeriod, timeoutPeriod);
			}
		}

	}

}
