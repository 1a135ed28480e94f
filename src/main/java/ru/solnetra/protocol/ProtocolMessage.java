/*
 * Abstract serializable base for protocol messages; subclasses supply their wire form through
 * toBytes. The protected helpers write strings character by character through FieldWriter.encode
 * and numbers as decimal text. A reusable per-thread ByteBuilder is available from borrowBuffer.
 * toString decodes toBytes as windows-1251 and replaces the four separator characters with <FS>,
 * <GS>, <RS> and <US> markers for readable logs.
 */
package ru.solnetra.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.solnetra.format.ByteBuilder;

public abstract class ProtocolMessage implements Serializable {
    protected static Logger logger = LoggerFactory.getLogger(ProtocolMessage.class);

    public String tableName;

    /**
     * Each thread lazily receives its own ByteBuilder, built by create() on first get, so threads
     * never share a buffer.
     */
    private final static ThreadLocal<ByteBuilder> buffers =
            new ThreadLocal<ByteBuilder>() {
                protected ByteBuilder create() {
                    return new ByteBuilder(1024);
                }

                @Override
                protected ByteBuilder initialValue() {
                    return create();
                }
            };

    /**
     * Cached text bytes for 0 to 99, so 42 is written from digitBytes[42] without building a
     * String; other values fall back to String.valueOf.
     */
    private static final byte [][] digitBytes=new byte[100][];
    static {
        for(int i=0; i<digitBytes.length; i++) {
            digitBytes[i]= String.valueOf(i).getBytes();
        }
    }

    protected static void writeString(String s, OutputStream out) throws IOException {
        // A null string writes nothing, leaving an empty field.
        if(s==null) { return; }
        for(int i=0; i<s.length(); i++) {
            out.write(FieldWriter.encode(s.charAt(i)));
        }
    }

    protected static void writeInt(int n, OutputStream out) throws IOException {
        if(n>=0 && n<digitBytes.length) {
            out.write(digitBytes[n]);
        } else {
            out.write(String.valueOf(n).getBytes());
        }
    }

    protected static void writeLong(long n, OutputStream out) throws IOException {
        if(n>=0 && n<digitBytes.length) {
            out.write(digitBytes[(int)n]);
        } else {
            out.write(String.valueOf(n).getBytes());
        }
    }

    public abstract byte[] toBytes();

    @Override
    public String toString() {
        try {
            String res=new String(toBytes(),"windows-1251");
            res=res.replaceAll("\u001c","<FS>");
            res=res.replaceAll("\u001d","<GS>");
            res=res.replaceAll("\u001e","<RS>");
            res=res.replaceAll("\u001f","<US>");
            return res;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the calling thread's single builder after reset, so its earlier contents are lost. A
     * caller must finish with the buffer before anything on the same thread borrows it again.
     */
    protected ByteBuilder borrowBuffer() {
        ByteBuilder buf=buffers.get();
        buf.reset();
        return buf;
    }
}
