package com.seldabex.jturbo.tds;

/**
 * UnknownPacketException is thrown when a packet header carries a packet type
 * the stream does not know.
 */
public class UnknownPacketException
    extends TdsException
{
    public UnknownPacketException(byte packetType, byte[] header)
    {
        super("Unknown packet type 0x" + Integer.toHexString(packetType & 0xff)
              + " in header " + com.seldabex.jturbo.util.HexDump.hexDump(header));
    }
}
