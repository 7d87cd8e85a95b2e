/*
 * Constants shared by the TDS classes: time-unit factors for converting between day, minute, hour,
 * millisecond and nanosecond counts, the day offset between the 1900 and 1970 epochs, and a set of
 * single-byte codes. All fields of an interface are implicitly public, static and final, so a
 * class that implements TdsConstants can use them unqualified.
 */
package com.seldabex.jturbo.tds;

/**
 * TDS Constants
 */
public interface TdsConstants
{
    // number of days from 1/1/1900 to 1/1/1970
    public static final long EPOCH_DAYS_1900 = 25567;
    /**
     * The factors are long, so products such as EPOCH_DAYS_1900 * MILLIS_PER_DAY (25567 * 86400000
     * = 2,208,988,800,000) stay exact instead of overflowing int, whose maximum is 2,147,483,647.
     */
    public static final long MILLIS_PER_MINUTE = 60000;
    public static final long MILLIS_PER_HOUR = 3600000;
    public static final long MILLIS_PER_DAY = 86400000;
    public static final long NANOS_PER_MILLI = 1000000;
    
    /**
     * Each suffix is the signed decimal value of the byte: 0x1F is 31. Values above 0x7F wrap when
     * cast, so 0xA5 becomes 165 - 256 = -91, hence TDS_CODE_NEG_91.
     */
    public static final byte TDS_CODE_31 = (byte) 0x1F;
    public static final byte TDS_CODE_34 = (byte) 0x22;
    public static final byte TDS_CODE_35 = (byte) 0x23;
    public static final byte TDS_CODE_36 = (byte) 0x24;
    public static final byte TDS_CODE_37 = (byte) 0x25;
    public static final byte TDS_CODE_38 = (byte) 0x26;
    public static final byte TDS_CODE_39 = (byte) 0x27;
    public static final byte TDS_CODE_45 = (byte) 0x2D;
    public static final byte TDS_CODE_47 = (byte) 0x2F;
    public static final byte TDS_CODE_48 = (byte) 0x30;
    public static final byte TDS_CODE_50 = (byte) 0x32;
    public static final byte TDS_CODE_52 = (byte) 0x34;
    public static final byte TDS_CODE_56 = (byte) 0x38;
    public static final byte TDS_CODE_58 = (byte) 0x3A;
    public static final byte TDS_CODE_59 = (byte) 0x3B;
    public static final byte TDS_CODE_60 = (byte) 0x3C;
    public static final byte TDS_CODE_61 = (byte) 0x3D;
    public static final byte TDS_CODE_62 = (byte) 0x3E;
    public static final byte TDS_CODE_98 = (byte) 0x62;
    public static final byte TDS_CODE_99 = (byte) 0x63;
    public static final byte TDS_CODE_103 = (byte) 0x67;
    public static final byte TDS_CODE_104 = (byte) 0x68;
    public static final byte TDS_CODE_106 = (byte) 0x6A;
    public static final byte TDS_CODE_108 = (byte) 0x6C;
    public static final byte TDS_CODE_109 = (byte) 0x6D;
    public static final byte TDS_CODE_110 = (byte) 0x6E;
    public static final byte TDS_CODE_111 = (byte) 0x6F;
    public static final byte TDS_CODE_122 = (byte) 0x7A;
    public static final byte TDS_CODE_127 = (byte) 0x7F;
    public static final byte TDS_CODE_NEG_91 = (byte) 0xA5;
    public static final byte TDS_CODE_NEG_89 = (byte) 0xA7;
    public static final byte TDS_CODE_NEG_83 = (byte) 0xAD;
    public static final byte TDS_CODE_NEG_81 = (byte) 0xAF;
    public static final byte TDS_CODE_NEG_67 = (byte) 0xBD;
    public static final byte TDS_CODE_NEG_31 = (byte) 0xE1;
    public static final byte TDS_CODE_NEG_25 = (byte) 0xE7;
    public static final byte TDS_CODE_NEG_17 = (byte) 0xEF;
    /**
     * These follow the negative codes rather than continuing the ascending run above, so lookups
     * should go by name and not by position in the list.
     */
    public static final byte TDS_CODE_121 = (byte) 0x79;
    public static final byte TDS_CODE_124 = (byte) 0x7C;
    public static final byte TDS_CODE_NEG_127 = (byte) 0x81;
    public static final byte TDS_CODE_NEG_120 = (byte) 0x88;
    public static final byte TDS_CODE_NEG_96 = (byte) 0xA0;
    public static final byte TDS_CODE_NEG_95 = (byte) 0xA1;
    public static final byte TDS_CODE_NEG_92 = (byte) 0xA4;
    /**
     * Holds the same value as TDS_CODE_NEG_91; using both as labels in one switch would not
     * compile because the case labels would be duplicates.
     */
    public static final byte TDS_CODE_NEG_91_ALT = (byte) 0xA5;
    public static final byte TDS_CODE_NEG_89_ALT = (byte) 0xA7;
    public static final byte TDS_CODE_NEG_88 = (byte) 0xA8;
    public static final byte TDS_CODE_NEG_87 = (byte) 0xA9;
    public static final byte TDS_CODE_NEG_86 = (byte) 0xAA;
    public static final byte TDS_CODE_NEG_85 = (byte) 0xAB;
    public static final byte TDS_CODE_NEG_84 = (byte) 0xAC;
    /**
     * Equal to TDS_CODE_NEG_83, just as TDS_CODE_NEG_89_ALT equals TDS_CODE_NEG_89.
     */
    public static final byte TDS_CODE_NEG_83_ALT = (byte) 0xAD;
    public static final byte TDS_CODE_NEG_82 = (byte) 0xAE;
    public static final byte TDS_CODE_NEG_47 = (byte) 0xD1;
    public static final byte TDS_CODE_NEG_45 = (byte) 0xD3;
    public static final byte TDS_CODE_NEG_30 = (byte) 0xE2;
    public static final byte TDS_CODE_NEG_29 = (byte) 0xE3;
    public static final byte TDS_CODE_NEG_27 = (byte) 0xE5;
    public static final byte TDS_CODE_NEG_18 = (byte) 0xEE;
    public static final byte TDS_CODE_NEG_3 = (byte) 0xFD;
    public static final byte TDS_CODE_NEG_2 = (byte) 0xFE;
    public static final byte TDS_CODE_NEG_1 = (byte) 0xFF;
    /**
     * Declared int, not byte, because 8152 is outside the byte range of -128 to 127.
     */
    public static final int TDS_CODE_8152 = 8152;
}
