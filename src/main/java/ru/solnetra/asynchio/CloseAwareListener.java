/*
 * Extends ConnectionListener with one extra callback that receives the affected AsyncConnection.
 */
package ru.solnetra.asynchio;

public interface CloseAwareListener extends ConnectionListener {

	void onReadClosed(AsyncConnection connection);
	
}
