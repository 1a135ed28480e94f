/*
 * Holds one client's asynchronous connection together with its server record, plus a per-thread
 * buffer and a fixed byte marker that are static and so shared by all instances. Only the
 * connection has a getter, and toString reports both fields.
 */
package ru.solnetra.cache;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.solnetra.asynchio.AsyncConnection;
import ru.solnetra.model.ServerRecord;

public class Session {
    private static Logger log = LoggerFactory.getLogger(Session.class);

    private AsyncConnection connection;
 
    public AsyncConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "user: "+user+", "+connection;
    }
    
    private ServerRecord user;
    
    /**
     * ThreadLocal calls initialValue on a thread's first get, which gives each thread its own
     * stream with 8096 bytes of initial capacity.
     */
    private static ThreadLocal<ByteArrayOutputStream> buffers =
        new ThreadLocal<ByteArrayOutputStream>() {
        protected ByteArrayOutputStream createBuffer() {
            return new ByteArrayOutputStream(8096);
        }
        protected ByteArrayOutputStream initialValue() {
            return createBuffer();
        }
    };

    // "200" and "1000" framed by the FS (0x1c) and GS (0x1d) separator bytes
    private static final byte[] marker = new byte[]{0x1c, '2', '0', '0', 0x1d, '1', '0', '0', '0', 0x1c};

}
