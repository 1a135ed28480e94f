/*
 * Wraps another message as a string, together with routing details, in one frame with header code
 * 500. Unlike the table messages it never sets tableName. The first group holds sender, path and
 * number, the second holds only cryptFlag, and the third holds the embedded message text.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class AddressedMessage extends ProtocolMessage {
    public String sender;
    public String path;
    public int number;
    public int cryptFlag;
    public String embeddedMessage;

    public AddressedMessage(String sender, String path, int number, int cryptFlag, String embeddedMessage) {
        this.sender = sender;
        this.path = path;
        this.number = number;
        this.cryptFlag = cryptFlag;
        this.embeddedMessage = embeddedMessage;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('5');
            out.write('0');
            out.write('0');
            out.write(29);
            writeString(sender, out);
            out.write(31);
            writeString(path, out);
            out.write(31);
            writeInt(number, out);
            out.write(29);
            writeInt(cryptFlag, out);
            out.write(29);
            writeString(embeddedMessage, out);
            out.write(28);
        } catch (IOException ex) {
            // An IOException from any write is logged and rethrown unchecked, so toBytes never
            // returns a partial frame.
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

}
