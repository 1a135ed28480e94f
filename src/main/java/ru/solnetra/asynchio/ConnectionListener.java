/*
 * Callbacks the selector thread makes when a connection has data, is writable or has closed.
 */
package ru.solnetra.asynchio;

public interface ConnectionListener {

	public void onRead(AsyncConnection connection, byte[] data);

	public void onWrite(AsyncConnection connection);

	
	public void onClose(AsyncConnection connection, Exception closeCause);

}
