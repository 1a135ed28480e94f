/*
 * Builds the byte frame for a request to add a filter condition to a table. The layout matches
 * AddFilterReply byte for byte except for the header code, which is 122 here. The first group
 * holds the table name, filter id, request id and logical operation. The second group holds the
 * condition's sign, field id and value.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.FieldCondition;
import ru.solnetra.protocol.ProtocolMessage;

public class AddFilterRequest extends ProtocolMessage {
    public int filterId;
    public int requestId;
    public String logicalOperation;
    public FieldCondition filter;

    public AddFilterRequest(String tableName, int filterId, int requestId, String logicalOperation, FieldCondition filter) {
        super.tableName = tableName;
        this.filterId = filterId;
        this.requestId = requestId;
        this.logicalOperation = logicalOperation;
        this.filter = filter;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('1');
            out.write('2');
            out.write('2');
            out.write(29);
            writeString(tableName, out);
            out.write(31);
            writeInt(filterId, out);
            out.write(31);
            writeInt(requestId, out);
            out.write(31);
            writeString(logicalOperation, out);
            out.write(29);
            // The sign goes out as one raw value and is ended by a record separator, not a unit
            // separator; a null filter throws NullPointerException at this point.
            out.write(filter.operationSign);
            out.write(30);
            writeInt(filter.fieldId, out);
            out.write(31);
            writeString(filter.operationValue, out);
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }
}
