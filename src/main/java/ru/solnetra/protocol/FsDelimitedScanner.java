/*
 * Finds frame ends marked by byte 28, the ASCII file separator; scan returns the index just past
 * it, or -1 if absent before limit.
 */
package ru.solnetra.protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.solnetra.asynchio.FrameSplitter;

public class FsDelimitedScanner implements FrameSplitter {
    private static Logger logger = LoggerFactory.getLogger(FsDelimitedScanner.class);

    public FsDelimitedScanner() {
    }

    @Override
    public int scan(byte[] buf, int start, int limit, boolean skip) {
        // With skip, the frame must open with a separator, which the search then steps over.
        if(skip && buf[start]!=28) {
            String str="";
            try {
                str=new String(buf,"windows-1251");
            } catch(Exception ex) {
                logger.error("",ex);
            }
            throw new RuntimeException("starting FS not found in '"+str+"'");
        }
        for(int j= (skip ? start + 1 : start); j<limit; j++) {
            if(buf[j]==28) {
                // A separator at index 7 yields 8.
                return j+1;
            }
        }
        return -1;
    }

    @Override
    public void reportSkipped(int bytes) {
    }
}
