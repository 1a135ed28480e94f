/*
 * Wraps an encoded message body in an addressed frame. The frame is FS "500" GS, then the routing
 * fields, then US and a sequence number from a counter shared by all calls. After that come GS, an
 * encryption flag, GS, the body with its first and last bytes dropped, and a closing FS. A missing
 * receiver is logged and the input comes back unchanged.
 */
package ru.solnetra.format;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.solnetra.model.ServerRecord;
import ru.solnetra.protocol.FieldWriter;

/**
 * Формирование пакета сообщения
 */
public class MessageEncoder {
    private static Logger log = LoggerFactory.getLogger(MessageEncoder.class);

    public static AtomicInteger counter = new AtomicInteger();

    public static byte[] buildPacket(byte[] message, ServerRecord receiver, boolean encrypted, String sender, boolean broadcast) {
		// With no receiver name, the message is returned unframed rather than failing.
		if (receiver == null || receiver.getName() == null) {
			try {
				log.error("addressed message, but user is unknown: " + new String(message, "windows-1251"), new Exception());
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
			return message;
		}
		// Only logged: the packet is still built and flagged as encrypted.
		if (receiver.getPort() == 0 && encrypted) {
			log.error("Can't send encrypted message to user without encryption!");
		}
        try {
            // The capacity is only a starting size; ByteBuilder grows as needed.
            ByteBuilder bb = new ByteBuilder(20 + message.length);

            // заголовок фрейма: FS, "500", GS
            bb.write('\u001c');
            bb.write('5');
            bb.write('0');
            bb.write('0');
            bb.write('\u001d');

            // Broadcast puts the sender first and the dotted host.name.sender path after it;
            // otherwise the dotted path comes first and the sender follows.
            if(broadcast) {
				// путь в обратном направлении.
				FieldWriter.write(sender, bb);
				bb.write('\u001f');
				FieldWriter.write(receiver.getHost(), bb);
				bb.write('.'); FieldWriter.write(receiver.getName(), bb);
				bb.write('.'); FieldWriter.write(sender, bb);
			} else {
				FieldWriter.write(receiver.getHost(), bb);
				bb.write('.'); FieldWriter.write(receiver.getName(), bb);
				bb.write('.'); FieldWriter.write(sender, bb);
				bb.write('\u001f');

				// сам sender
				FieldWriter.write(sender, bb);
			}
			bb.write('\u001f');   // разделитель перед номером сообщения

            // incrementAndGet gives distinct ids across threads. Example: counter 41 becomes "42",
            // written as decimal digits in the platform charset.
            byte[] msgId = String.valueOf(counter.incrementAndGet()).getBytes();
            bb.write(msgId);

            bb.write('\u001d');
            bb.write(encrypted ? '3' : '1');  // признак шифрования
            bb.write('\u001d');

            // вырезаем начальный и конечный байты сообщения
            bb.write(message, 1, message.length - 2);
            bb.write('\u001c');
            return bb.toByteArray();
        } catch (IOException ex) {
            // Write calls are declared to throw IOException, so they are wrapped as unchecked.
            throw new RuntimeException(ex);
        }
    }

}
