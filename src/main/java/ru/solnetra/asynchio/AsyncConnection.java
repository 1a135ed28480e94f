/*
 * Defines the contract for an asynchronous connection that callers configure, start, write byte
 * arrays to, give a read timeout, and close.
 */
package ru.solnetra.asynchio;

public interface AsyncConnection {

	public void setAttachment(Object attachment);

	public void setCodec(BlockSource codec);

	public void start();

	public void write(byte[] data);

	public void close(boolean immediate);

	public boolean isClosing();
	

	public void setTimeout(int readTimeout, TimeoutHandler handler);

}
