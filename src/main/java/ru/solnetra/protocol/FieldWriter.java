/*
 * Turns text into windows-1251 bytes, either one char at a time or as a whole string.
 */
package ru.solnetra.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Запись текста протокола в windows-1251, кодировке, которую читает MessageParser.
 */
public class FieldWriter {

    private static final Charset CHARSET = Charset.forName("windows-1251");

    public static int encode(char c) {
        // ASCII chars pass through unchanged; any other char yields the first byte of its encoding
        // as a signed byte value.
        return c < 0x80 ? c : String.valueOf(c).getBytes(CHARSET)[0];
    }

    public static void write(String s, OutputStream out) throws IOException {
        // A null string writes nothing.
        if (s != null) out.write(s.getBytes(CHARSET));
    }
}
