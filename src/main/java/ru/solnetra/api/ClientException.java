/*
 * Checked exception of the library, built from a message or a cause.
 */
package ru.solnetra.api;

public class ClientException extends Exception {

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Exception cause) {
		super(cause);
	}

}
