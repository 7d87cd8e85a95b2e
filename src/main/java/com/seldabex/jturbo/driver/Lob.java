/*
 * Holds one byte array in memory and serves it both as a Blob and as a Clob, with the 1-based
 * positions JDBC uses. Stream readers wrap the current array; setters never write into it but
 * build a copy at least as long, overwrite part of it and swap it into data. The output streams
 * route every write through setBytes with a position that advances as bytes are written. Character
 * views convert bytes with the platform default charset, so Clob positions and lengths count
 * bytes, not characters.
 */
package com.seldabex.jturbo.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class Lob implements java.sql.Blob, java.sql.Clob {

    /**
     * Replaced, not modified, by each setter and by truncate, so a stream opened earlier keeps
     * reading the old contents; the constructor keeps the caller's array itself.
     */
    byte data[];

    public Lob(byte[] data) {
        this.data = data;
    }

    public InputStream getAsciiStream() throws SQLException {
        // Returns the bytes unchanged; no character conversion is applied for the ASCII view.
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data);
    }

    public byte[] getBytes(long position, int length) throws SQLException {
        // Position 1 maps to index 0 and 0 is refused. Example: getBytes(2, 3) on a 5-byte lob
        // copies indexes 1 to 3.
        if (position == 0) {
            String message =
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": The position parameter must be 1-based.";
            throw new SQLException(message);
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, ((int)position)-1, bytes, 0, length);
        return bytes;
    }

    public Reader getCharacterStream() throws SQLException {
        InputStream is = new ByteArrayInputStream(data);
        // Decodes with the platform default charset.
        return new InputStreamReader(is);
    }

    public String getSubString(long position, int length) throws SQLException {
        if (position == 0) {
            String message =
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": The position parameter must be 1-based.";
            throw new SQLException(message);
        }
        // Position and length are byte offsets into data, decoded with the default charset, so a
        // multibyte character can be cut at either end.
        return new String(data, ((int)position)-1, length);
    }

    public long length() throws SQLException {
        return data.length;
    }

    public long position(String pattern, long start) throws SQLException {
        // The pattern is encoded with the platform default charset and searched as bytes.
        return position(pattern.getBytes(), start);
    }

    public long position(Blob pattern, long start) throws SQLException {
        // Another Lob is searched through its raw array directly; any other Blob is read in full
        // first.
        if (pattern instanceof Lob) {
            return position(((Lob)pattern).data, start);
        }
        else {
            return position(pattern.getBytes(1, (int)pattern.length()), start);
        }
    }

    public long position(Clob pattern, long start) throws SQLException {
        if (pattern instanceof Lob) {
            return position(((Lob)pattern).data, start);
        }
        else {
            return position(pattern.getSubString(1, (int)pattern.length()), start);
        }
    }

    /**
     * Search for the first occurrence of the given pattern, beginning with the
     * specified start position.
     *
     * @param  pattern            the byte array for which to search
     * @param  start              the position at which to begin searching;
     *            the first position is 1
     * @return                    the position at which the pattern appears,
     *            else -1
     */
    public long position(byte[] pattern, long start) throws SQLException {
        byte[] data = this.data;
        // Last index where a match can begin; if the pattern is longer than the data this is
        // negative and the scan below returns -1 at once.
        int max = this.data.length - pattern.length;
        // Converts the 1-based start to an index; starts below 1 search from the beginning, starts
        // past the end find nothing.
        long from = start - 1;
        if (from < 0) {
            from = 0;
        }
        else if (from >= this.data.length) {
            return -1;
        }
        if (pattern.length == 0) {
            return from;
        }
        byte first = pattern[0];
        int i = (int)from;
        searchForFirstByte:
        while (true) {
            // Advance i to the next byte equal to the pattern's first byte, never past max.
            while (i <= max && data[i] != first) {
                i++;
            }
            if (i > max) {
                return -1;
            }
            int j = i + 1;
            // j and k walk data and pattern in step over the remaining pattern.length - 1 bytes.
            int end = j + pattern.length - 1;
            int k = 1;
            while (j < end) {
                if (data[j++] != pattern[k++]) {
                    // mismatch: look for the first byte again after this one
                    i++;
                    continue searchForFirstByte;
                }
            }
            // Converts back to 1-based. Example: data abcabd, pattern abd, start 1: max is 3; at i
            // 0 the byte c differs from d, so i becomes 1, the scan stops at i 3, b and d match,
            // and 4 is returned.
            return i + 1;
        }
    }

    public int setString(long position, String str) throws SQLException {
        byte[] bytes = str.getBytes();
        // Example: 4 bytes of data, position 3 and 5 new bytes give a length of max(4, 2 + 5) = 7;
        // bytes 3 and 4 are overwritten and 5 to 7 added. A position beyond length + 1 leaves zero
        // bytes in the gap.
        byte[] data = new byte[Math.max(this.data.length, ((int)position)-1 + bytes.length)];
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        System.arraycopy(bytes, 0, data, ((int)position)-1, bytes.length);
        this.data = data;
        return bytes.length;
    }

    public int setString(long position, String str, int offset, int length)
                          throws SQLException {
        // Here offset is 1-based into str, unlike setBytes below, where offset is a 0-based array
        // index.
        String substr = str.substring(offset-1, offset-1+length);
        byte[] bytes = substr.getBytes();
        byte[] data = new byte[Math.max(this.data.length, ((int)position)-1 + bytes.length)];
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        System.arraycopy(bytes, 0, data, ((int)position)-1, bytes.length);
        this.data = data;
        return bytes.length;
    }

    public OutputStream setBinaryStream(long position) throws SQLException {
        return new LobOutputStream(position);
    }

    public Writer setCharacterStream(long position) throws SQLException {
        return new OutputStreamWriter(new LobOutputStream(position));
    }

    public int setBytes(long position, byte[] buf) throws SQLException {
        byte[] data = new byte[Math.max(this.data.length, ((int)position)-1 + buf.length)];
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        System.arraycopy(buf, 0, data, ((int)position)-1, buf.length);
        this.data = data;
        return buf.length;
    }

    public int setBytes(long position, byte[] buf, int offset, int length) throws SQLException {
        byte[] newbuf = new byte[length];
        // Only the slice of buf from offset, length bytes long, is written; the returned count is
        // length.
        System.arraycopy(buf, offset, newbuf, 0, length);
        byte[] data = new byte[Math.max(this.data.length, ((int)position)-1 + newbuf.length)];
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        System.arraycopy(newbuf, 0, data, ((int)position)-1, newbuf.length);
        this.data = data;
        return length;
    }

    public OutputStream setAsciiStream(long position) throws SQLException {
        return new LobOutputStream(position);
    }

    public void truncate(long length) throws SQLException {
        // The first length bytes are kept; length must not exceed the current size, or arraycopy
        // throws IndexOutOfBoundsException.
        byte[] data = new byte[(int)length];
        System.arraycopy(this.data, 0, data, 0, data.length);
        this.data = data;
    }

    /**
     * Writes through to the lob, overwriting from a 1-based position on and growing it past its end.
     */
    private class LobOutputStream extends OutputStream {

        /**
         * Next 1-based position to write; starts where the stream was opened.
         */
        private long position;

        LobOutputStream(long position) {
            this.position = position;
        }

        public void write(int b) throws IOException {
            write(new byte[] {(byte)b}, 0, 1);
        }

        public void write(byte[] buf, int offset, int length) throws IOException {
            try {
                // Advancing by the count setBytes returns makes consecutive writes land one after
                // another, growing the lob once they pass its end.
                position += setBytes(position, buf, offset, length);
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

  // JDBC 4 members
  public void free() throws java.sql.SQLException { data = null; }
  /**
   * Both ranged readers go through getBytes and getSubString, so they share the 1-based position
   * check and byte-based lengths.
   */
  public java.io.InputStream getBinaryStream(long pos, long length) throws java.sql.SQLException { return new java.io.ByteArrayInputStream(getBytes(pos, (int) length)); }
  public java.io.Reader getCharacterStream(long pos, long length) throws java.sql.SQLException { return new java.io.StringReader(getSubString(pos, (int) length)); }
}
