/*
 * Frames outgoing messages into TDS packets on a socket and reads reply packets back one body at a
 * time. writeMessage discards any pending input, splits the payload into packets with 8-byte
 * headers, flushes each one, and then loads the first reply packet into the buffer. The read
 * methods consume that buffer and call fillBuffer whenever they run past its end, so a value can
 * span two packets. The initial state counts 1024 unread bytes, so reads expect writeMessage to
 * have loaded a reply first. I/O failures and unrecognised packet types are reported to the
 * registered listeners before they are thrown.
 */
package com.seldabex.jturbo.tds;

import com.seldabex.jturbo.driver.ConnectionErrorListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Vector;

public class TdsPacketStream
{
    /**
     * Packet type bytes written as the first header byte; fillBuffer accepts only the values 1, 2
     * and 4 as data packets.
     */
    public static final byte TYPE_QUERY = (byte) 0x01;
    public static final byte TYPE_LOGIN = (byte) 0x02;
    public static final byte TYPE_RPC = (byte) 0x03;
    public static final byte TYPE_REPLY = (byte) 0x04;
    public static final byte TYPE_ATTENTION = (byte) 0x06;
    public static final byte TYPE_LOGIN7 = (byte) 0x10;

    /**
     * Second header byte; END_OF_MESSAGE marks the last packet of a message, and fillBuffer sets
     * endOfMessage when it reads this value.
     */
    private static final byte STATUS_NORMAL = 0;
    private static final byte STATUS_END_OF_MESSAGE = 1;

    /**
     * Body of the current reply packet. The array grows to fit larger bodies but never shrinks, so
     * bufferLength, not buffer.length, marks where the valid bytes end.
     */
    private byte buffer[] = new byte[1024];
    private int bufferLength = 1024;
    private int bufferPos = 0;

    private BufferedOutputStream output = null;
    private BufferedInputStream input = null;

    /**
     * Maximum packet length including the 8-byte header; writeMessage uses 512 when this is 0.
     */
    private int packetSize = 512;
    private boolean endOfMessage = false;
    private String encoding = null;
    private Socket socket;
    
    /**
     * Stored as Object, but notifyListeners casts each element to ConnectionErrorListener, so
     * anything else added here fails with a ClassCastException on the first error.
     */
    private Vector listeners = new Vector();

    public TdsPacketStream(Socket socket)
        throws IOException
    {
        // Disable Nagle's algorithm; write immediately.
        socket.setTcpNoDelay(true);
        this.socket = socket;

        output = new BufferedOutputStream(socket.getOutputStream());
        
        input = new BufferedInputStream(socket.getInputStream());

        // A reader built without a charset reports the platform default encoding; the reader
        // itself is not kept.
        encoding = new InputStreamReader(input).getEncoding();
    }
    
    public void addListener(Object listener)
    {
        listeners.addElement(listener);
    }
    
    public void removeListener(Object listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Every listener receives the same exception, in the order in which they were added.
     */
    private void notifyListeners(SQLException ex)
    {
        int size = listeners.size();
        for (int i = 0; i < size; i++)
            ((ConnectionErrorListener) listeners.elementAt(i))
                .onConnectionError(ex);
    }

    public int getBufferPos()
    {
        return this.bufferPos;
    }

    public String getEncoding()
    {
        return this.encoding;
    }

    public void setPacketSize(int packetSize)
    {
        this.packetSize = packetSize;
    }

    /**
     * True once every byte of the current packet body has been consumed; the next read then
     * triggers fillBuffer.
     */
    public boolean isBufferExhausted()
    {
        return (bufferPos == bufferLength);
    }

    /**
     * Reflects only the most recently filled packet, so it is exhausted and end-of-message
     * together that show a whole reply was read.
     */
    public boolean isEndOfMessage()
    {
        return endOfMessage;
    }

    public void writeMessage(int packetType, byte[] data) throws IOException
    {
        try
        {
            // Flush any unread data.
            input.skip(input.available());
            if (output == null)
                throw new Exception("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Connection is closed");
            int dataLen = data.length + 8;
            // Example: with packetSize 512 and 20 data bytes, dataLen is 28, which is below 512,
            // so a single 28-byte packet is sent. With packetSize 0, chunkSize becomes 512 and the
            // comparison below never shrinks it.
            int chunkSize = this.packetSize != 0 ? this.packetSize : 512;
            if (dataLen < this.packetSize)
                chunkSize = dataLen;
            try
            {
                // Start of the data in the current packet.
                int offset2 = 0;
                // Subtract the TDS packet header length.
                while (offset2 < dataLen - 8)
                {
                    // Packet type.
                    output.write((byte) (packetType & 255));
                    // End of message.
                    short chunkLen;
                    // Example: with 1000 data bytes and chunkSize 512, the first packet carries
                    // 504 bytes with status NORMAL. At offset 504 the 496 remaining bytes fit, so
                    // the second packet ends the message with a chunkLen of 1008 - 504 = 504. With
                    // an empty payload the loop sends nothing, but a reply is still read.
                    if ((dataLen - 8) - offset2 > chunkSize - 8)
                    {
                        output.write(STATUS_NORMAL);
                        chunkLen = (short) chunkSize;
                    }
                    else
                    {
                        output.write(STATUS_END_OF_MESSAGE);
                        chunkLen = (short) (dataLen - offset2);
                    }

                    // Packet length.
                    writeShort(chunkLen);
                    // Channel.
                    output.write(0);
                    // The two-byte channel field is written as two separate zero bytes.
                    output.write(0);
                    // Packet id.
                    output.write(0);
                    // Window.
                    output.write(0);
                    // Data.
                    // Subtract the TDS packet header length.
                    output.write(data, offset2, chunkLen - 8);

                    // Send the packet.
                    output.flush();

                    // Advances by the payload capacity of one packet; on the last packet this may
                    // step past the end, which ends the loop.
                    offset2 += chunkSize - 8;
                }
            }
            catch (InterruptedIOException iioe)
            {
                // A timeout flushes what was written and drops pending input before rethrowing;
                // unlike other failures, it is not reported to listeners.
                output.flush();
                input.skip(input.available());
                throw iioe;
            }
            catch (Exception e)
            {
                notifyListeners(new SQLException(e.toString()));
                e.printStackTrace();
                throw e;
            }
            // read the first reply packet
            try
            {
                // The reply's first packet is buffered here, and a TdsException is rewrapped so
                // that callers see only IOException.
                fillBuffer();
            }
            catch (TdsException ex)
            {
                throw new IOException(ex.toString());
            }
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    private void writeShort(short val) throws IOException
    {
        // Big-endian: 512 is written as 0x02 followed by 0x00, and fillBuffer reads the length
        // back the same way through readShortAt.
        output.write((byte) (val >> 8));
        output.write((byte) val);
    }

    public byte peekByte() throws TdsException, IOException
    {
        // Does not advance bufferPos, so the following readByte returns the same byte.
        if (bufferPos >= bufferLength)
            fillBuffer();
        return buffer[bufferPos];
    }

    public byte readByte() throws TdsException, IOException
    {
        if (bufferPos >= bufferLength)
            fillBuffer();
        return buffer[bufferPos++];
    }

    public byte[] readBytes(int size) throws TdsException, IOException
    {
        byte[] ret = new byte[size];

        // Example: with 10 bytes left and size 30, the 10 bytes are copied, the next packet is
        // loaded, and 20 more bytes are copied, leaving bufferPos at 20. Packets shorter than the
        // bytes still needed are copied whole and the loop continues.
        int remaining = bufferLength - bufferPos;
        if (remaining < size)
        {
            System.arraycopy(this.buffer, bufferPos, ret, 0, remaining);
            int dest_pos = remaining;
            remaining = size - remaining;

            while (remaining > 0)
            {
                fillBuffer();
                int newbufremaining = bufferLength - bufferPos;
                if (newbufremaining >= remaining)
                {
                    System.arraycopy(this.buffer, bufferPos, ret, dest_pos,
                                     remaining);
                    bufferPos += remaining;
                    return ret;
                }
                else
                {
                    System.arraycopy(this.buffer, bufferPos, ret, dest_pos,
                                     newbufremaining);
                    dest_pos += newbufremaining;
                    remaining -= newbufremaining;
                }
            }
        }
        else
        {
            System.arraycopy(this.buffer, bufferPos, ret, 0, size);
            bufferPos += size;
        }
        return ret;
    }

    public void skipBytes(int size) throws TdsException, IOException
    {
        int remaining = bufferLength - bufferPos;
        if (remaining >= size)
            bufferPos += size;
        else
        {
            // After each fill bufferPos is 0, so remaining is the whole new body. Example: with 5
            // bytes left and size 12, size becomes 7, a packet is loaded, and bufferPos ends at 7.
            while (remaining < size)
            {
                size -= remaining;
                fillBuffer();
                remaining = bufferLength - bufferPos;
            }
            bufferPos += size;
        }
    }

    public int readShort() throws TdsException, IOException
    {
        short val1 = (short) (readByte() & 255);
        // Little-endian and signed: the second byte is sign-extended, so 0x34 0x12 gives 4660 and
        // 0xFF 0xFF gives 255 + (-256) = -1.
        short val2 = (short) (readByte() << 8);
        return (val1 + val2);
    }

    public int readInt() throws TdsException, IOException
    {
        int val1 = readByte() & 0xFF;
        int val2 = readByte() & 0xFF;
        int val3 = readByte() & 0xFF;
        int val4 = readByte() & 0xFF;
        // Little-endian: 0x01 0x00 0x00 0x00 gives 1, and a high byte of 0x80 or more makes the
        // result negative.
        return val4 << 24 | val3 << 16 | val2 << 8 | val1;
    }

    public long readLong() throws TdsException, IOException
    {
        long val1 = readByte() & 0xFF;
        long val2 = readByte() & 0xFF;
        long val3 = readByte() & 0xFF;
        long val4 = readByte() & 0xFF;
        long val5 = readByte() & 0xFF;
        long val6 = readByte() & 0xFF;
        long val7 = readByte() & 0xFF;
        long val8 = readByte() & 0xFF;
        // Each byte is masked into a long before shifting, so val8 << 56 keeps all 64 bits.
        return (val8 << 56 | val7 << 48 | val6 << 40 | val5 << 32 | val4 << 24
                | val3 << 16 | val2 << 8 | val1);
    }

    // reads a big-endian unsigned short
    private static int readShortAt(byte[] bytes, int offset)
    {
        int highByte = bytes[offset + 1] & 0x000000FF;
        int lowByte = bytes[offset] & 0x000000FF;
        // Example: bytes 0x02 0x00 give 512; the byte at offset is the high-order one despite the
        // variable names.
        return (lowByte << 8) | highByte;
    }

    private void fillBuffer() throws TdsException, IOException
    {
        try
        {
            // this reads the first 8 bytes of the packet to get the
            // length. subtract that from the length in order to just
            // process the body
            // if this read doesn't return the full 8 bytes
            // assume the connection is lost
            byte headerBuf[] = new byte[8];
            int readChunk = 0;
            int header_index = 0;

            // A single read may return fewer than 8 bytes, so the loop repeats until the full
            // header has arrived.
            while (header_index < 8)
            {
                readChunk = input.read(headerBuf, header_index, 8
                                                                - header_index);
                if (readChunk == -1)
                    // we couldn't read off the stream - assume
                    // the other side is dead
                    throw new IOException(
                                          "Connection was lost after reading "
                                                  + header_index
                                                  + " header bytes.");
                header_index += readChunk;
            }

            int packetType = headerBuf[0];
            // packet length includes size of TDS packet header
            int msgLen = readShortAt(headerBuf, 2);

            // Packet types 4, 2 and 1 carry data for the buffer.
            if ((packetType == 4) || (packetType == 2) || (packetType == 1))
            {
                // Only data packets update endOfMessage; an unknown packet leaves the previous
                // value in place.
                endOfMessage = headerBuf[1] == 1;
                // subtract header length from message length
                int bodyLen = msgLen - 8;

                if (this.buffer.length < bodyLen)
                {
                    this.buffer = new byte[bodyLen];
                }
                // Copy data from the packet to the buffer.
                int totalBytesRead = 0;
                // The whole body is read before returning, so readBytes and skipBytes can rely on
                // bufferLength bytes being present.
                while (totalBytesRead < bodyLen)
                {
                    int bytesRead2 = input.read(buffer, totalBytesRead, bodyLen
                                                                       - totalBytesRead);
                    if (bytesRead2 == -1)
                    {
                        throw new IOException(
                                "Connection was lost after reading " + totalBytesRead
                                        + " body bytes.");
                    }
                    else
                    {
                        totalBytesRead += bytesRead2;
                    }
                }

                // The buffer is reset only after a complete body has been read.
                bufferPos = 0;
                bufferLength = bodyLen;
            }
            else
            {
                // Some kind of packet we don't know how to handle;
                // skip its body and report it
                UnknownPacketException t = new UnknownPacketException((byte) packetType, headerBuf);
                // Listeners are told before the body is skipped, and the exception is thrown
                // afterwards so the caller can decide how to proceed.
                notifyListeners(new SQLException(t.toString()));
                input.skip(msgLen - 8);
                throw t;
            }
        }
        catch (IOException ioe)
        {
            // tell the listeners the connection failed
            notifyListeners(new SQLException(ioe.toString()));
            // Every IOException from this method, including lost-connection failures, reaches
            // listeners before it propagates.
            throw ioe;
        }
    }

    public void close() throws IOException
    {
        // Closing a socket's input or output stream also closes the socket itself.
        input.close();
        output.close();
    }
}
