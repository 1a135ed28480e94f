/*
 * Encodes a request to clear a table as the one-character header '4' followed by the table name.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class TableClear extends ProtocolMessage {

    public TableClear(String tableName) {
        super.tableName = tableName;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            // The one-character headers '1' to '5' belong to RecordDelete, RecordInsert,
            // RecordUpdate, this class and RecordPartInsert; the other messages use three or four
            // characters.
            out.write('4');
            out.write(29);
            writeString(tableName, out);
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

}
