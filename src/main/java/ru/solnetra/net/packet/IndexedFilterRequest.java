package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.FieldCondition;
import ru.solnetra.protocol.ProtocolMessage;

public class IndexedFilterRequest extends ProtocolMessage {
    public int offset;
    public int limit;
    public String name;
    public FieldCondition filter;

    public IndexedFilterRequest(String headerType, int offset, int limit, String name, FieldCondition filter) {
        super.value = headerType;
        this.offset = offset;
        this.limit = limit;
        this.name = name;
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
            writeString(value, out);
            out.write(31);
            writeInt(offset, out);
            out.write(31);
            writeInt(limit, out);
            out.write(31);
            writeString(name, out);
            out.write(29);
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
