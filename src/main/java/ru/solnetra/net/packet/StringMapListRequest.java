package ru.solnetra.net.packet;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class StringMapListRequest extends ProtocolMessage {
    public String name;
    public List<Map<Integer, String>> groups;

    public StringMapListRequest(String headerType, String name, List<Map<Integer, String>> groups) {
        super.value = headerType;
        this.name = name;
        this.groups = groups;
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
            writeString(value, out);
            out.write(31);
            writeString(name, out);
            if (groups != null && !groups.isEmpty()) {
                for (Map<Integer, String> group : groups) {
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
