/*
 * Callbacks a client implements to learn of login results, a lost connection and coded status
 * messages.
 */
package ru.solnetra.api;

public interface SrvrSessionListener {
	
	void onLogin(int error, String info);
	
	void onConnectionLost(String cause);

	void onStatusMessage(final int code, String[] strings);

}
