/*
 * Contract for feeding raw byte chunks in and reading messages back as streams.
 */
package ru.solnetra.asynchio;

import java.io.InputStream;

public interface BlockSource {
	
	public void feed(byte[] data);
	public InputStream nextMessage();

}
