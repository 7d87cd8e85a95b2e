package com.seldabex.jturbo.util;

/**
 * Utility class used to produce hexadecimal dumps of arbitrary data.
 */
public class HexDump {

    /**
     * Number of bytes per line.
     */
    private static final int BYTES_PER_LINE = 16;

    /**
     * Canonical line separator for the current OS.
     */
    private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    /**
     * Returns a string representation of the byte array passed in. This hex
     * dump contains both the hexadecimal value of each byte in the array as
     * well as the ascii value of that byte (assuming the value in the byte
     * array is an ascii value).
     *
     * @param b the byte array to get an ASCII dump of.
     * @return a string representation of the byte array passed in
     */
    public static String hexDump(byte[] b) {

        // b must not be null; the whole array is dumped, as if len were b.length.
        return hexDump(b, b.length);
    }

    /**
     * Returns a string representation of the byte array passed in. This hex
     * dump contains both the hexadecimal value of each byte in the array as
     * well as the ascii value of that byte (assuming the value in the byte
     * array is an ascii value).
     *
     * @param b the byte array to get a hex dump of.
     * @param len length of the array to process.
     * @return a string representation of the byte array passed in
     */
    public static String hexDump(byte[] b, int len) {

        String hexDump = "";

        // Each pass emits one line of up to 16 bytes. The offset is cut to its rightmost four hex
        // digits, so offset 0x10000 prints as "0000".
        for (int i = 0; i < len; i += BYTES_PER_LINE) {

            hexDump += toHex(i, 4, '0') + "  ";

            // Write the hexadecimal representation of each byte
            int j = i;

            // len must not exceed b.length, or indexing b[j] throws
            // ArrayIndexOutOfBoundsException.
            while (j < len && j - i < BYTES_PER_LINE) {

                hexDump += hexByte(b[j]) + " ";
                j++;
            }

            // i is always a multiple of 16, so this pads only a short last line, three blanks per
            // missing byte, to keep the text column aligned. With len 20, j runs from 20 to 32,
            // adding 12 blanks.
            while (j % BYTES_PER_LINE != 0) {

                hexDump += "   ";
                j++;
            }

            hexDump += "  ";

            // Write the String value of the byte, or a dot if the value
            // is not an ASCII value
            j = i;

            while (j < len && j - i < BYTES_PER_LINE) {

                // Masking with 0xFF reads the byte as unsigned. Only 0x20 to 0x7E print as
                // characters; control bytes and 0x80 to 0xFF become dots.
                if ((b[j] & 0xFF) > 0x1F && (b[j] & 0xFF) < 0x7f) {

                    hexDump += (char) b[j];

                } else {

                    hexDump += ".";
                }

                j++;
            }

            hexDump += LINE_SEPARATOR;
        }

        return hexDump;
    }

    /**
     * Returns the hexadecimal String value of the byte passed in.
     *
     * @param value the byte to convert to a hex String.
     * @return the hexadecimal String value of the byte passed in.
     */
    private static String hexByte(byte value) {

        // The byte widens to a sign-extended int, so -1 becomes 0xFFFFFFFF. Only the rightmost two
        // digits are kept, giving "ff".
        return toHex(value, 2, '0');
    }

    /**
     * Returns the hexadecimal String representation of the value param, with a
     * field length specified by the size param. If the size param is
     * greater than the length of the hexadecimal representation then this
     * method will left pad with the fillChar param.
     *
     * @param value the value to get a hex String for.
     * @param size the length of the desired hexadecimal String.
     * @param fillChar a character to use to pad, e.g. a blank.
     * @return a hexadecimal String representing the rightmost "size"
     * hexadecimal digits of value.
     */
    private static String toHex(int value, int size, char fillChar) {

        String s = "";

        // Shift right until we hit 0, or the string is big enough
        if (value == 0) {

            s = "0";
            size--;

        } else {

            // A negative value never reaches 0 under >>=, so size alone ends the loop. toHex(0x3,
            // 4, '0') gives "0003".
            while (value != 0 && size > 0) {

                s = Integer.toHexString(value & 0x0f) + s;
                value >>= 4;
                size--;
            }
        }

        // Pad on the left with fillChar if necessary
        while (size > 0) {

            s = fillChar + s;
            size--;
        }

        return s;
    }
}
