package com.belnonex.iflow.common;

import java.io.OutputStream;

/** An output stream that only counts the bytes written to it. */
public class ByteSizeCounter extends OutputStream {

    private long size;

    public void write(int b) {
        size++;
    }

    public void write(byte[] b, int off, int len) {
        size += len;
    }

    public long getByteSize() {
        return size;
    }
}
