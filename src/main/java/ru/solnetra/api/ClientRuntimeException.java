/*
 * Unchecked counterpart of ClientException, built from a message or a wrapped exception.
 */
package ru.solnetra.api;

public class ClientRuntimeException extends RuntimeException {

	public ClientRuntimeException(String message) {
		super(message);
	}

	public ClientRuntimeException(Exception cause) {
		super(cause);
	}

}
