/*
 * Asks for a slice of a table under header code 130. The frame holds the table name and requestId,
 * then any ids, each after a record separator. It ends with a group of conditions, each with field
 * id, sign and value.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import java.util.List;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.FieldCondition;
import ru.solnetra.protocol.ProtocolMessage;

public class SliceRequest extends ProtocolMessage {
    public String requestId;
    public List<Integer> ids;
    public List<FieldCondition> filters;

    public SliceRequest(String tableName, String requestId, List<Integer> ids, List<FieldCondition> filters) {
        super.tableName = tableName;
        this.requestId = requestId;
        this.ids = ids;
        this.filters = filters;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('1');
            out.write('3');
            out.write('0');
            out.write(29);
            writeString(tableName, out);
            out.write(31);
            writeString(requestId, out);
            if (ids != null && !ids.isEmpty()) {
                for (Integer id : ids) {
                    out.write(30);
                    writeInt(id, out);
                }
            }
            // This group separator is written even when there are no conditions, so a request
            // without filters still ends with an empty group, unlike ListFilterRequest and
            // ConditionalFilterRequest.
            out.write(29);
            if (filters != null && !filters.isEmpty()) {
                for (FieldCondition filter : filters) {
                    out.write(30);
                    writeInt(filter.fieldId, out);
                    out.write(31);
                    // The sign is written directly before the value with no separator, so field 4
                    // with sign '<' and value 10 ends as 4, a unit separator, then <10.
                    out.write(filter.operationSign);
                    writeString(filter.operationValue, out);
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
