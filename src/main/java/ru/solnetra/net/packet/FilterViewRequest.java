/*
 * Sends a table name and a list of ids under header code 121, each id preceded by a record
 * separator, with no further groups.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import java.util.List;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class FilterViewRequest extends ProtocolMessage {
    public List<Integer> ids;

    public FilterViewRequest(String tableName, List<Integer> ids) {
        super.tableName = tableName;
        this.ids = ids;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('1');
            out.write('2');
            out.write('1');
            out.write(29);
            writeString(tableName, out);
            // A null list is skipped rather than failing, and an empty list gives the same bytes:
            // only the table name between the separators.
            if (ids != null) {
                for (Integer id : ids) {
                    out.write(30);
                    writeInt(id, out);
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
