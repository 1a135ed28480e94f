/*
 * Returns a slice of table rows for a request under header code 230. The table name and requestId
 * form the first group. Each map in data then gets its own group, with a record for each field id
 * and value.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class SliceReply extends ProtocolMessage {
    public String requestId;
    public List<Map<Integer, String>> data;

    public SliceReply(String tableName, String requestId, List<Map<Integer, String>> data) {
        super.tableName = tableName;
        this.requestId = requestId;
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('2');
            out.write('3');
            out.write('0');
            out.write(29);
            writeString(tableName, out);
            // Unlike DataReply, there is no flag here, so requestId is written in every case.
            out.write(31);
            writeString(requestId, out);
            // A null or empty data list ends the frame after requestId, while an empty map still
            // opens a group with no records.
            if (data != null && !data.isEmpty()) {
                for (Map<Integer, String> group : data) {
                    out.write(29);
                    for (Map.Entry<Integer, String> entry : group.entrySet()) {
                        out.write(30);
                        writeInt(entry.getKey(), out);
                        out.write(31);
                        writeString(entry.getValue(), out);
                    }
                }
            }
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }
}
