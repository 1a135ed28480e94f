/*
 * Sends a numeric status code with optional string arguments under header code 200, with no table
 * name.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class StatusMessage extends ProtocolMessage {
    public int code;
    public String[] args;

    public StatusMessage(int code, String... args) {
        this.code = code;
        this.args = args;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('2');
            out.write('0');
            out.write('0');
            out.write(29);
            writeInt(code, out);
            // Each argument is preceded by a unit separator, so StatusMessage(7, "a", "b") writes
            // 7, then a, then b, with unit separators between them. A call with no arguments
            // passes an empty array and writes nothing after the code.
            if (args != null) {
                for (String arg : args) {
                    out.write(31);
                    writeString(arg, out);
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
