/*
 * Opens outgoing TCP connections and hands each one to a single selector thread named clientIO,
 * which then drives its reads and writes. The connection is made synchronously, and only after it
 * succeeds is the channel wrapped, given its attachment and codec, and started. start must run
 * before connect, because starting a connection throws while the selector thread is absent.
 */
package ru.solnetra.asynchio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchClient {

	private static Logger log = LoggerFactory.getLogger(AsynchClient.class);
	private AsynchSelector selector;
	private boolean disabled = false;

	public AsynchClient() throws IOException {
		selector = new AsynchSelector("clientIO");
	}
	
	public void setJmxEnabled(boolean jmxEnabled){
		selector.setJmxEnabled(jmxEnabled);
	}

	public void start(){
		if(!disabled) selector.start();
	}
	
	public void stop(){
		if(!disabled) selector.stop();
	}

	public AsyncConnection connect(InetSocketAddress address, ConnectionListener listener, Object attachment, BlockSource codec, int connectTimeout) throws IOException {
		AsyncConnection connection;
		SocketChannel channel = SocketChannel.open();
		log.debug("connecting to " + address);
		if(connectTimeout > 0){
			Selector sel = Selector.open();
			channel.configureBlocking(false);
			channel.register(sel, SelectionKey.OP_CONNECT);
			try{
				// When connect completes at once, the wait is skipped; otherwise it waits up to
				// connectTimeout milliseconds for connect readiness on a private one-shot
				// selector, and 0 ready keys means the timeout expired.
				int num = channel.connect(address) ? 1 : sel.select(connectTimeout);
				if(num == 0) throw new IOException("connection timeout");
				channel.finishConnect();
			}catch(IOException e){
				channel.close();
				throw e;
			}finally{
				sel.close();
			}
		}else{
			channel.configureBlocking(true);
			channel.connect(address);
		}
		connection = this.selector.createConnection(channel, listener);
		connection.setAttachment(attachment);
		connection.setCodec(codec);
		connection.start();
		return connection;
	}

}
