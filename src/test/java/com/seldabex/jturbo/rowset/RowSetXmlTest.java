/*
 * Checks the rowset XML layer against an in-memory H2 database. RowSetXmlWriter turns a live
 * ResultSet into XML, which a standard DOM parser must be able to read back. RowSetXmlParser turns
 * a command document into its SQL text followed by typed BoundParameter objects. CachedRowSet
 * reads a table, takes row updates and writes them back with acceptChanges. All tests share one
 * named database that outlives each connection, so each table is created only if missing and
 * seeded with merge, which replaces rows by primary key; the tests therefore do not depend on run
 * order or on earlier runs in the same JVM.
 */
package com.seldabex.jturbo.rowset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class RowSetXmlTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM ends. The CachedRowSet is given
     * only this URL, and this setting lets it see the tables that the test created on a different
     * connection.
     */
    private static final String URL = "jdbc:h2:mem:rowsetxml;DB_CLOSE_DELAY=-1";

    @Test
    void resultSetWrittenAsXmlReadsBack() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Statement st = c.createStatement();
            st.execute("create table if not exists part (id int primary key, name varchar(20))");
            // The ampersand in 'bolt & nut' must be escaped by the writer, or the DOM parse below
            // fails.
            st.execute("merge into part values (1, 'bolt & nut'), (2, 'washer')");
            ResultSet rs = st.executeQuery("select id, name from part order by id");
            String xml = new RowSetXmlWriter(rs).generateXml();

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
            // Two columns were selected, id and name.
            assertEquals("2", doc.getElementsByTagName("column_count").item(0).getTextContent());
            // The first type element is expected to describe the id column; 4 is the
            // java.sql.Types code for INTEGER.
            assertEquals("4", doc.getElementsByTagName("type").item(0).getTextContent());
            assertEquals(2, doc.getElementsByTagName("row").getLength());
            // col_value elements come in document order, row by row: index 0 is row 1's id and
            // index 1 is row 1's name, read back with the ampersand unescaped.
            assertEquals("bolt & nut", doc.getElementsByTagName("col_value").item(1).getTextContent());
        }
    }

    @Test
    void nullTimestampIsWrittenAsAnEmptyValue() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Statement st = c.createStatement();
            st.execute("create table if not exists stamp (id int primary key, at timestamp)");
            st.execute("merge into stamp values (1, null)");
            String xml = new RowSetXmlWriter(st.executeQuery("select id, at from stamp")).generateXml();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
            assertEquals(1, doc.getElementsByTagName("row").getLength());
            // Index 1 is the at column of the only row, and a SQL null is expected as an empty
            // element that still parses.
            assertEquals("", doc.getElementsByTagName("col_value").item(1).getTextContent());
        }
    }

    @Test
    void eachWriterWritesItsOwnResultSet() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Statement st = c.createStatement();
            // Both writers are built before either one writes, so each output must come from the
            // result set it was given.
            RowSetXmlWriter one = new RowSetXmlWriter(st.executeQuery("select 'first'"));
            // A second Statement is needed because running a new query on a Statement closes the
            // ResultSet it returned before.
            RowSetXmlWriter two = new RowSetXmlWriter(c.createStatement().executeQuery("select 'second'"));
            assertTrue(one.generateXml().contains("first"));
            assertTrue(two.generateXml().contains("second"));
        }
    }

    @Test
    void commandXmlParsesToSqlAndTypedParameters() {
        RowSetXmlParser parser = new RowSetXmlParser();
        // The type element decides the Java type of the value: 12 (VARCHAR in java.sql.Types)
        // keeps the text, with &amp; turned back into &, and 4 (INTEGER) gives an Integer.
        parser.parse("<command><sql>update part set name = ? where id = ?</sql>"
            + "<param><index>1</index><type>12</type><value>a &amp; b</value></param>"
            + "<param><index>2</index><type>4</type><value>7</value></param></command>");
        // Element 0 is the SQL text, followed by one BoundParameter per param element, in document
        // order.
        Vector rows = parser.getRows();
        assertEquals("update part set name = ? where id = ?", rows.elementAt(0));
        BoundParameter p1 = (BoundParameter) rows.elementAt(1);
        BoundParameter p2 = (BoundParameter) rows.elementAt(2);
        assertEquals(1, p1.getIndex());
        assertEquals("a & b", p1.getValue());
        assertEquals(2, p2.getIndex());
        assertEquals(Integer.valueOf(7), p2.getValue());
    }

    @Test
    void cachedRowSetReadFromH2IsChangedAndWrittenBack() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Statement st = c.createStatement();
            st.execute("create table if not exists tool (id int primary key, name varchar(20))");
            st.execute("merge into tool values (1, 'saw'), (2, 'drill')");

            // The table is named as H2 stores it: unquoted identifiers are folded to upper case
            // under schema PUBLIC.
            CachedRowSet crs = rowSet("PUBLIC.TOOL", "select id, name from tool order by id");
            assertTrue(crs.next());
            assertEquals("saw", crs.getString(2));
            // The change is made on the current row and marked with updateRow, and it reaches H2
            // only when acceptChanges runs; the check below reads it back on the test's own
            // connection.
            crs.updateString(2, "hammer");
            crs.updateRow();
            crs.acceptChanges();

            ResultSet rs = st.executeQuery("select name from tool where id = 1");
            assertTrue(rs.next());
            assertEquals("hammer", rs.getString(1));
        }
    }

    @Test
    void rowWithANullValueIsWrittenBack() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Statement st = c.createStatement();
            st.execute("create table if not exists bin (id int primary key, label varchar(20), note varchar(20))");
            // The untouched note column holds null, and the change to label must still reach the
            // row.
            st.execute("merge into bin values (1, 'left', null)");
            CachedRowSet crs = rowSet("PUBLIC.BIN", "select id, label, note from bin");
            assertTrue(crs.next());
            crs.updateString(2, "right");
            crs.updateRow();
            crs.acceptChanges();
            ResultSet rs = st.executeQuery("select label from bin where id = 1");
            assertTrue(rs.next());
            assertEquals("right", rs.getString(1));
        }
    }

    @Test
    void conflictOnOneRowRollsBackTheOthers() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            Statement st = c.createStatement();
            st.execute("create table if not exists crate (id int primary key, name varchar(20))");
            st.execute("merge into crate values (1, 'a'), (2, 'b')");
            CachedRowSet crs = rowSet("PUBLIC.CRATE", "select id, name from crate order by id");
            // Row 1 is changed in the table after the row set has read it, so the cached original
            // of that row no longer matches the table.
            st.execute("update crate set name = 'changed' where id = 1");
            while (crs.next()) {
                crs.updateString(2, "new");
                crs.updateRow();
            }
            // acceptChanges is expected to fail as a whole: the conflict on row 1 must also keep
            // row 2's update out of the table, which the lines below check.
            assertThrows(java.sql.SQLException.class, crs::acceptChanges);
            ResultSet rs = st.executeQuery("select name from crate where id = 2");
            assertTrue(rs.next());
            assertEquals("b", rs.getString(1));

            // once the other change is gone, the rolled-back updates are still pending and go in
            st.execute("update crate set name = 'a' where id = 1");
            crs.acceptChanges();
            rs = st.executeQuery("select name from crate where id = 2");
            assertTrue(rs.next());
            assertEquals("new", rs.getString(1));
        }
    }

    /**
     * Builds and fills a CachedRowSet. The connection settings, table name and query are set
     * first, and execute then runs the query so the rows are cached before the caller moves
     * through them. The credentials match those used with DriverManager on the same database.
     */
    private static CachedRowSet rowSet(String table, String sql) throws Exception {
        CachedRowSet crs = new CachedRowSet();
        crs.setUrl(URL);
        crs.setUsername("sa");
        crs.setPassword("");
        crs.setTableName(table);
        crs.setCommand(sql);
        crs.execute();
        return crs;
    }
}
