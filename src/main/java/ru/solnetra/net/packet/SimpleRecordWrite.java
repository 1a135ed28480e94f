package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class SimpleRecordWrite extends ProtocolMessage {
    public String name;
    public String alias;
    public int count;
    public int rank;
    public String description;

    public SimpleRecordWrite(String name, String alias, int count, int rank, String description) {
        this.name = name;
        this.alias = alias;
        this.count = count;
        this.rank = rank;
        this.description = description;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('5');
            out.write('0');
            out.write('0');
            out.write(29);
            writeString(name, out);
            out.write(31);
            writeString(alias, out);
            out.write(31);
            writeInt(count, out);
            out.write(29);
            writeInt(rank, out);
            out.write(29);
            writeString(description, out);
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

}
