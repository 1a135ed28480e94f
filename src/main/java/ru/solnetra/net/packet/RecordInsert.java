/*
 * Encodes a new record for a table: header '2', the table name, the optional record id, then one
 * record per field id with its string value.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import java.util.Map;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class RecordInsert extends ProtocolMessage {
    public Long recordId;
    public Map<Integer, String> data;

    public RecordInsert(String tableName, Long recordId, Map<Integer, String> data) {
        super.tableName = tableName;
        this.recordId = recordId;
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('2');
            out.write(29);
            writeString(tableName, out);
            // The unit separator is written even when recordId is null. That leaves an empty id
            // field, and the field records still start after it.
            out.write(31);
            if (recordId != null) {
                writeLong(recordId, out);
            }
            // data must be non-null, and entries come out in the map's iteration order.
            for (Map.Entry<Integer, String> mapEntry : data.entrySet()) {
                out.write(30);
                writeInt(mapEntry.getKey(), out);
                out.write(31);
                writeString(mapEntry.getValue(), out);
            }
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }
}
