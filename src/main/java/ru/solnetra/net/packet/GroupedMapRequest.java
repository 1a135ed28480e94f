/*
 * Serializes a two-level map under header code 202, where the outer key is a field id and each
 * inner map takes row ids to string values. Each field becomes its own group, holding the field id
 * followed by its rows. Field ids and row ids are both sorted ascending, so the bytes do not
 * depend on map iteration order.
 */
package ru.solnetra.net.packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import ru.solnetra.format.ByteBuilder;
import ru.solnetra.protocol.ProtocolMessage;

public class GroupedMapRequest extends ProtocolMessage {

    public static int TYPE_0 = 0;
    public static int TYPE_1 = 1;
    public static int TYPE_2 = 2;
    public static int TYPE_3 = 3;
    public static int TYPE_4 = 4;
    public static int TYPE_5 = 5;
    public static int TYPE_6 = 6;
    public static int TYPE_7 = 7;

    public Map<Integer, Map<Integer, String>> groupedValues;

    public GroupedMapRequest(String tableName, Map<Integer, Map<Integer, String>> groupedValues) {
        super.tableName = tableName;
        this.groupedValues = groupedValues;
    }

    @Override
    public byte[] toBytes() {
        ByteBuilder out = borrowBuffer();
        try {
            // 28..31 are the ASCII file, group, record and unit separators
            out.write(28);
            out.write('2');
            out.write('0');
            out.write('2');
            out.write(29);
            writeString(tableName, out);
            // groupedValues and each inner map must be non-null, since they are read here and in
            // the loop without any check.
            List<Integer> fieldIds = new ArrayList<>(groupedValues.keySet());
            // Once there is more than one key, each must be non-null, because the natural-order
            // sort then throws NullPointerException. For {5:{2:b,1:a},3:{9:x}} the body is field 3
            // with row 9 = x, then field 5 with row 1 = a and row 2 = b.
            Collections.sort(fieldIds);
            for (Integer fieldId : fieldIds) {
                out.write(29);
                writeInt(fieldId, out);
                ArrayList<Integer> rowIds = new ArrayList<>(groupedValues.get(fieldId).keySet());
                Collections.sort(rowIds);
                for (Integer rowId : rowIds) {
                    out.write(30);
                    writeInt(rowId, out);
                    out.write(31);
                    writeString(groupedValues.get(fieldId).get(rowId), out);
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
