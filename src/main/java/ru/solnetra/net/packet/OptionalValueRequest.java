/*
 * Writes a table name, an optional text and a number, choosing the header by whether text is
 * present.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class OptionalValueRequest extends ProtocolMessage {

    public String text;
    public int number;


    public OptionalValueRequest(String tableName, String text, int number) {
        super.tableName = tableName;
        this.text = text;
        this.number = number;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('1');
            out.write('2');
            // The last header character depends on text. A null text gives 124 and leaves the text
            // field out. Any other value gives 125, with a unit separator and the text after the
            // table name.
            if (text == null) {
                out.write('4');
            } else {
                out.write('5');
            }
            out.write(29);
            writeString(tableName, out);
            if (text != null) {
                out.write(31);
                writeString(text, out);
            }
            // number is written after a record separator in both cases, so the frame always ends
            // with it.
            out.write(30);
            writeInt(number, out);
            out.write(28);
        } catch (IOException ex) {
            logger.error("", ex);
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

}
