/*
 * Runs DBActions.executeQuery through TestIEC.call against a named in-memory H2 database. It
 * checks that a select copies its result columns into process attributes by the mapping, that
 * update and insert statements change rows, and that an unknown data source, bad SQL or a
 * truncated mapping fail. The @BeforeAll step creates and fills the emp table over a kept
 * connection, writes a data-source definition naming that database employeeDB into a temporary
 * server root, and points the static SystemEnvironment roots there. @AfterAll puts the roots back
 * and closes the connection.
 */
package com.belnonex.iflow.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBActionsTest {

	/**
	 * Every connection in this JVM that opens the in-memory database named dbactions reaches the
	 * same database, so the action's own connection sees the table made here; DB_CLOSE_DELAY=-1
	 * keeps it alive between connections.
	 */
	static final String URL = "jdbc:h2:mem:dbactions;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
	static Connection keep;
	/**
	 * Saved values of the static roots, restored in close so that later test classes in the same
	 * JVM see them unchanged.
	 */
	static String oldDms, oldRoot;

	/** Pretty-printed, as a plan file holds it: input 1 is the employee number, outputs name and department. */
	static final String MAPPING = "<DataMappings>\n  <InputQueryParam type=\"1\">\n"
			+ "    <Position id=\"1\" name=\"empno\" type=\"Integer\" value=\"EmpNo\"/>\n  </InputQueryParam>\n"
			+ "  <OutputQueryParam type=\"2\">\n    <Position id=\"1\" name=\"ename\" type=\"String\" value=\"EmpName\"/>\n"
			+ "    <Position id=\"2\" name=\"deptno\" type=\"Integer\" value=\"Dept\"/>\n  </OutputQueryParam>\n</DataMappings>";

	@BeforeAll
	static void database(@TempDir Path dir) throws Exception {
		keep = DriverManager.getConnection(URL, "sa", "");
		keep.createStatement().execute("create table emp(empno int, ename varchar(20), deptno int)");
		keep.createStatement().execute("insert into emp values (7902, 'FORD', 20), (7839, 'KING', 10)");
		Files.createDirectories(dir.resolve("Config"));
		// The data source name employeeDB is what the tests pass to executeQuery, and its URL is
		// this class's URL.
		Files.writeString(dir.resolve("Config/DataSourceDefinition.xml"), "<DataSources>\n"
				+ " <DataSource name=\"employeeDB\">\n  <Property name=\"DriverClassName\">org.h2.Driver</Property>\n"
				+ "  <Property name=\"URL\">" + URL + "</Property>\n  <Property name=\"UserName\">sa</Property>\n"
				+ "  <Property name=\"Password\"> </Property>\n </DataSource>\n</DataSources>");
		oldDms = SystemEnvironment.vDMSRoot;
		oldRoot = SystemEnvironment.vTWFServerRoot;
		SystemEnvironment.vDMSRoot = dir.resolve("FormsRepository").toString();
		SystemEnvironment.vTWFServerRoot = dir.toString();
	}

	@AfterAll
	static void close() throws Exception {
		SystemEnvironment.vDMSRoot = oldDms;
		SystemEnvironment.vTWFServerRoot = oldRoot;
		keep.close();
	}

	@Test
	void queryFillsUdasAndUpdateWrites() throws Throwable {
		// Worked case: EmpNo 7902 binds to the ? as input position 1, and the row found is FORD in
		// department 20. Output positions 1 and 2 then land in EmpName and Dept as text.
		TestIEC iec = new TestIEC().uda("EmpNo", 2, "7902").uda("EmpName", 1, "").uda("Dept", 2, "0");
		TestIEC.call(DBActions.class, "executeQuery", "select ename, deptno from emp where empno = ?", MAPPING, "employeeDB", iec);
		assertEquals("FORD", iec.getProcessAttribute("EmpName"));
		assertEquals("20", iec.getProcessAttribute("Dept"));

		String in = "<DataMappings><InputQueryParam type=\"1\"><Position id=\"1\" name=\"empno\" type=\"Integer\" value=\"EmpNo\"/>"
				+ "</InputQueryParam></DataMappings>";
		// The extra "update" argument selects the overload for changing statements; this mapping
		// has inputs only, since nothing is read back.
		TestIEC.call(DBActions.class, "executeQuery", "update emp set deptno = 30 where empno = ?", in, "employeeDB", "update", iec);
		TestIEC.call(DBActions.class, "executeQuery", "select ename, deptno from emp where empno = ?", MAPPING, "employeeDB", iec);
		assertEquals("30", iec.getProcessAttribute("Dept"));
	}

	@Test
	void unknownDataSourceAndBadSqlFail() {
		TestIEC iec = new TestIEC().uda("EmpNo", 2, "7902").uda("EmpName", 1, "").uda("Dept", 2, "0");
		// An unknown data source name fails with ServerOperationFailed, and the test expects its
		// code to be 14700.
		ServerOperationFailed sof = assertThrows(ServerOperationFailed.class,
				() -> TestIEC.call(DBActions.class, "executeQuery", "select 1", "<m/>", "noSuchDB", iec));
		assertEquals(14700, sof.getErrorCode());
		// Invalid SQL reaches the test as the driver's own SQLException, because call unwraps the
		// reflective wrapper.
		assertThrows(java.sql.SQLException.class,
				() -> TestIEC.call(DBActions.class, "executeQuery", "select nothing from nowhere", MAPPING, "employeeDB", iec));
		// a mapping text cut short fails instead of running the query with no outputs
		assertThrows(org.xml.sax.SAXException.class, () -> TestIEC.call(DBActions.class, "executeQuery",
				"select ename from emp where empno = 7902", MAPPING.substring(0, MAPPING.length() - 5), "employeeDB", iec));
	}

	@Test
	void insertStatementWrites() throws Throwable {
		// 7499 is not among the rows inserted in database, so the later select can only find it
		// through this insert.
		TestIEC iec = new TestIEC().uda("EmpNo", 2, "7499").uda("EmpName", 1, "").uda("Dept", 2, "0");
		String in = "<DataMappings><InputQueryParam type=\"1\"><Position id=\"1\" name=\"empno\" type=\"Integer\" value=\"EmpNo\"/>"
				+ "</InputQueryParam></DataMappings>";
		TestIEC.call(DBActions.class, "executeQuery", "insert into emp values (?, 'ALLEN', 40)", in, "employeeDB", "insert", iec);
		TestIEC.call(DBActions.class, "executeQuery", "select ename, deptno from emp where empno = ?", MAPPING, "employeeDB", iec);
		assertEquals("ALLEN", iec.getProcessAttribute("EmpName"));
		assertEquals("40", iec.getProcessAttribute("Dept"));
	}
}
