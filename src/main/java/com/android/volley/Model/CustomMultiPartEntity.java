/*
 * Counts bytes as they pass into a wrapped stream and reports the running total to an optional
 * listener after each write.
 */
package com.android.volley.Model;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes of a multipart body as they are written and reports them.
 */
public class CustomMultiPartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * FilterOutputStream's write(byte[]) calls this method, so whole-array writes are counted
         * here too; the listener gets the total so far, not the size of this chunk.
         */
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            if (listener != null) {
                listener.transferred(transferred);
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }
    }
}
