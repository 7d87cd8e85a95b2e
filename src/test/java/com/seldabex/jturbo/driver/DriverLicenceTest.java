/*
 * Runs the JTurbo JDBC driver without a database. It covers URL acceptance, connection attempts
 * that end in licence or network errors, and the Lob class's in-place writes, growth, truncation
 * and pattern search. An open ServerSocket gives the connection attempts a listening port, so the
 * licence check is what fails. A closed port gives the communication error instead. The driver's
 * licence key is static, so it is cleared again in finally.
 */
package com.seldabex.jturbo.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DriverLicenceTest {

    @Test
    void acceptsOnlyItsOwnUrlForms() throws Exception {
        Driver d = new Driver();
        assertTrue(d.acceptsURL("jdbc:JTurbo://localhost:1433/db"));
        assertTrue(d.acceptsURL("jdbc:JTurbo:alt://localhost:1433?database=db&user=sa"));
        // A host with no port or database is accepted as well.
        assertTrue(d.acceptsURL("jdbc:JTurbo://db1"));
        assertFalse(d.acceptsURL("jdbc:h2:mem:x"));
        // Other subprotocols are refused even with a familiar host and port form.
        assertFalse(d.acceptsURL("jdbc:sqlserver://h:1433;databaseName=x"));
    }

    @Test
    void everyConnectEndsInTheLicenceError() throws Exception {
        // Loading the class registers the driver with DriverManager, which getConnection below
        // relies on.
        Class.forName("com.seldabex.jturbo.driver.Driver");
        try (ServerSocket server = new ServerSocket(0)) {
            String url = "jdbc:JTurbo://localhost:" + server.getLocalPort() + "/db";
            SQLException noKey = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "pw"));
            // With no key set, the error names LicenseKey.properties.
            assertTrue(noKey.getMessage().contains("LicenseKey.properties"), noKey.getMessage());

            DataSource ds = new DataSource();
            ds.setServerName("localhost");
            ds.setPortNumber(server.getLocalPort());
            ds.setDatabaseName("db");
            ds.setUser("sa");
            ds.setPassword("pw");
            // setLicenseKey is static and affects every connection in the JVM until finally resets
            // it to null.
            Driver.setLicenseKey("any-key");
            try {
                SQLException refused = assertThrows(SQLException.class, ds::getConnection);
                assertTrue(refused.getMessage().contains("License key is invalid"), refused.getMessage());
            } finally {
                Driver.setLicenseKey(null);
            }
        }
    }

    @Test
    void nothingListeningEndsInTheNetworkError() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SQLException e = assertThrows(SQLException.class,
            () -> new Driver().connect("jdbc:JTurbo://localhost:" + port + "/db", props()));
        assertTrue(e.getMessage().contains("Communication Link Failure"), e.getMessage());
    }

    @Test
    void lobWritesChangeTheLobInPlaceAndGrowIt() throws Exception {
        Lob lob = new Lob("abcdefghij".getBytes());
        // Positions are 1-based: "XY" at 3 overwrites c and d and returns 2 characters written.
        assertEquals(2, lob.setString(3, "XY"));
        // The string offset counts from 1, so offset 2 and length 2 of "klm" give "lm". Written at
        // 10, it replaces j and grows the lob from 10 to 11 bytes.
        assertEquals(2, lob.setString(10, "klm", 2, 2));
        assertEquals("abXYefghilm", lob.getSubString(1, (int) lob.length()));
        assertEquals(1, lob.setBytes(1, "Z".getBytes()));
        // For bytes the offset counts from 0: offset 1, length 2 of "0123" is "12", written at
        // positions 2 and 3.
        assertEquals(2, lob.setBytes(2, "0123".getBytes(), 1, 2));
        // The binary and ASCII stream writes show up without closing those streams. The character
        // stream is closed before reading.
        lob.setBinaryStream(5).write("45".getBytes());
        lob.setAsciiStream(7).write('6');
        try (java.io.Writer w = lob.setCharacterStream(8)) {
            w.write("78");
        }
        // Trace: "abXYefghilm" becomes "Z12Yefghilm", then 45 at 5, 6 at 7 and 78 at 8 give
        // "Z12Y45678lm".
        assertEquals("Z12Y45678lm", new String(lob.getBytes(1, (int) lob.length())));
        // truncate keeps the first 3 bytes.
        lob.truncate(3);
        assertEquals("Z12", lob.getSubString(1, (int) lob.length()));
    }

    @Test
    void lobReadsTextInTheDefaultCharsetAndFindsThePatternsOfOtherDrivers() throws Exception {
        // Text is encoded and decoded with the default charset, so positions count encoded bytes
        // rather than characters.
        String word = "gr\u00fc\u00dfe";
        Lob lob = new Lob((word + ", " + word).getBytes());
        assertEquals(word + ", " + word, lob.getSubString(1, (int) lob.length()));
        // The second word begins after the first word's bytes and the 2 bytes of ", ", plus 1 for
        // 1-based positions.
        long second = word.getBytes().length + 3;
        // Starting at 2 skips the match at position 1. A Blob pattern and a Clob pattern from
        // another implementation find the same place.
        assertEquals(second, lob.position(new javax.sql.rowset.serial.SerialBlob(word.getBytes()), 2));
        assertEquals(second, lob.position(new javax.sql.rowset.serial.SerialClob(word.toCharArray()), 2));
    }

    private static java.util.Properties props() {
        java.util.Properties p = new java.util.Properties();
        p.put("user", "sa");
        p.put("password", "pw");
        return p;
    }
}
