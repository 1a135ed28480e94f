package ru.solnetra.codec;

import ru.solnetra.asynchio.MessageExtractor;
import ru.solnetra.protocol.FsDelimitedScanner;

/**
 * Нарезка входящего потока на сообщения, каждое от FS до FS.
 */
public class MessageCodec extends MessageExtractor {

	public MessageCodec() {
		super(new FsDelimitedScanner());
	}

}
