/*
 * Checked exception signalling a message parse failure, with or without a detail message.
 */
package ru.solnetra.protocol;

public class MessageParseException extends Exception {
    public MessageParseException() {
    }

    public MessageParseException(String message) {
        super(message);
    }
}
