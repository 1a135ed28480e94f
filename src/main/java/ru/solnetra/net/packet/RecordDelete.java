/*
 * Encodes the deletion of one record from a table as header '1', the table name, a unit separator,
 * and the record id written as a long.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class RecordDelete extends ProtocolMessage {
    public Long recordId;

    public RecordDelete(String tableName, Long recordId) {
        super.tableName = tableName;
        this.recordId = recordId;
    }

    @Override
    public byte[] toBytes() {
        // The null check runs before borrowBuffer, so a missing id fails fast with a
        // RuntimeException and no buffer is obtained.
        if (recordId == null) {
            throw new RuntimeException("delete recid can not be null");
        }
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('1');
            out.write(29);
            writeString(tableName, out);
            out.write(31);
            writeLong(recordId, out);
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }
}
