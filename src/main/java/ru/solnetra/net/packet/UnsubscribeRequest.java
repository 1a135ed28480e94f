/*
 * Encodes a request that carries only a table name, as FS, three code digits, GS, the name, FS; an
 * IOException while writing is logged and rethrown as a RuntimeException.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class UnsubscribeRequest extends ProtocolMessage {

    public UnsubscribeRequest(String tableName) {
        super.tableName = tableName;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('1');
            out.write('0');
            out.write('3');
            out.write(29);
            // No US or RS follows the name, unlike the filter messages, so the frame closes right
            // after it.
            writeString(tableName, out);
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

}
