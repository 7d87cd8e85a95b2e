/*
 * Tests the report classes without a web server. A configuration file written to a temporary
 * folder points the name TestDB at an in-memory H2 database in SQL Server mode. Config.load reads
 * that file once before all tests, since Config is used through static methods. The
 * ProcessDefinition table gets two rows, one in state 1 and one in state 0, for the rendering and
 * query tests. Shipped templates and permissions are copied into the temporary folder, so compiled
 * and saved files never land in the source tree.
 */
package reports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report compiler, report rendering on the H2 report database, permissions and the ad-hoc query. */
class ReportsTest
{
    /**
     * This path is relative to the working directory, so the tests must run from the project root.
     */
    static final Path SHIPPED = Path.of("src/main/webapp/reports/WEB-INF/JasperReports");

    @TempDir
    static Path dir;

    @BeforeAll
    static void reportDatabase() throws Exception
    {
        File conf = dir.resolve("IflowReport.conf").toFile();
        try (FileWriter w = new FileWriter(conf))
        {
            // The URL is what configPicksTheDataSourceByUrl expects Config to use when it picks a
            // data source class.
            w.write("# test\nDataBaseName=TestDB\nDataBaseUser=sa\nDataBasePassword=\n"
                + "DataBaseURL=jdbc:h2:mem:reports;MODE=MSSQLServer;DB_CLOSE_DELAY=-1\n");
        }
        // This must run before any Config.getConnection call, because TestDB is known only from
        // the loaded settings.
        Config.load(conf.getPath());
        try (Connection con = Config.getConnection("TestDB"); Statement st = con.createStatement())
        {
            st.execute("CREATE TABLE ProcessDefinition (processDefinitionId BIGINT, label VARCHAR(50), owner VARCHAR(50), state INT)");
            st.execute("INSERT INTO ProcessDefinition VALUES (1, 'Orders', 'iflow', 1), (2, 'Leave', 'jdoe', 0)");
        }
    }

    static Path copyTemplates() throws Exception
    {
        Path templates = Files.createDirectories(dir.resolve("templates"));
        for (String name : new String[] {"PlansByState.xml", "InstancesByInitiator.xml"})
        {
            // REPLACE_EXISTING lets several tests call this on the same shared folder without
            // failing on the second copy.
            Files.copy(SHIPPED.resolve("templates").resolve(name), templates.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        return templates;
    }

    @Test
    void compileJasperCompilesEveryShippedDesign() throws Exception
    {
        Path templates = copyTemplates();
        // CompileJasper is expected to write one .jasper file next to each .xml design in the
        // folder.
        CompileJasper.main(new String[] {templates.toString()});
        assertTrue(Files.size(templates.resolve("PlansByState.jasper")) > 0);
        assertTrue(Files.size(templates.resolve("InstancesByInitiator.jasper")) > 0);
    }

    @Test
    void jasperRendersAndSavesPdfFromTheReportDatabase() throws Exception
    {
        Jasper jasper = new Jasper();
        jasper.setTemplateFolder(copyTemplates().toString());
        Path docs = Files.createDirectories(dir.resolve("documents"));
        jasper.setDocumentFolder(docs.toString());
        Map parameters = new HashMap();
        parameters.put("ReportTitle", "Published");
        // State 1 selects only the Orders row from the seed data.
        parameters.put("state", 1);

        byte[] pdf = jasper.getPDF("PlansByState.xml", parameters, "TestDB");
        // Every PDF starts with %PDF, so only the first four bytes are compared.
        assertEquals("%PDF", new String(pdf, 0, 4));

        // The saved name is built from the template's base name and this suffix: PlansByState.xml
        // with iflow_1 gives PlansByState_iflow_1.pdf in the document folder.
        assertTrue(jasper.savePDF("PlansByState.xml", parameters, "iflow_1"));
        assertTrue(Files.exists(docs.resolve("PlansByState_iflow_1.pdf")));
    }

    @Test
    void configPicksTheDataSourceByUrl()
    {
        // TestDB's URL starts with jdbc:h2, so an H2 JdbcDataSource is expected; an unknown name
        // gives null rather than an exception.
        assertTrue(Config.getDataSource("TestDB") instanceof org.h2.jdbcx.JdbcDataSource);
        assertNull(Config.getConnection("NoSuchDB"));
    }

    @Test
    void permissionsGiveEachRoleItsTemplatesAndTheirDocuments() throws Exception
    {
        // getParent turns engine/documents into engine, so permissions.xml sits next to the
        // documents folder.
        Path engine = Files.createDirectories(dir.resolve("engine/documents")).getParent();
        Files.copy(SHIPPED.resolve("permissions.xml"), engine.resolve("permissions.xml"), StandardCopyOption.REPLACE_EXISTING);
        Files.createFile(engine.resolve("documents/PlansByState_jdoe_1.pdf"));
        Files.createFile(engine.resolve("documents/InstancesByInitiator_admin_2.pdf"));
        Permissions p = new Permissions();
        p.load(engine.resolve("permissions.xml").toString());

        // All templates come back as a list, in the file's order.
        assertEquals(List.of("PlansByState.xml", "InstancesByInitiator.xml"), p.getAllTemplates());
        assertEquals(Set.of("PlansByState.xml"), p.getReportTemplates("Managers"));
        // A role with no templates gets null, not an empty set.
        assertNull(p.getReportTemplates("iFlowReport"));
        // Managers have only PlansByState.xml, so only the document made from that template is
        // listed, while TWFAdminRole sees both documents.
        assertEquals(Set.of("PlansByState_jdoe_1.pdf"), p.getReportDocuments("Managers"));
        assertEquals(2, p.getReportDocuments("TWFAdminRole").size());
        // The leading ../../ is dropped: only the file name is kept, and it is placed in the
        // documents folder.
        assertEquals(engine.resolve("documents/x.pdf").toString(), p.getReportDocumentPath("../../x.pdf"));
    }

    @Test
    void adHocQueryRunsOnlyColumnsTheTableHas() throws Exception
    {
        QueryBean q = new QueryBean();
        q.setDatabaseName("TestDB");
        // H2 stores unquoted names in upper case.
        assertTrue(q.getTableNames().contains("PROCESSDEFINITION"));
        q.setTableName("PROCESSDEFINITION; DROP TABLE PROCESSDEFINITION");
        // A name with a statement appended is not a table, so no columns come back.
        assertTrue(q.getColumnNames().isEmpty());

        q.setTableName("PROCESSDEFINITION");
        // The second name is not a column of the table, so only LABEL is expected in the results.
        q.setSelectedColumns(new String[] {"LABEL", "OWNER\" FROM X --"});
        List rows = q.getResults();
        // Both seed rows come back, and each is a String array holding only the LABEL value.
        assertEquals(2, rows.size());
        assertEquals("[Orders]", Arrays.toString((String[]) rows.get(0)));
    }

    @Test
    void templateTextWithAnEntityIsKeptWholeAndAnEmptyChoiceListIsEmpty() throws Exception
    {
        // The description holds an &amp; entity, and the select entry has no options.
        Path xml = Files.writeString(dir.resolve("entity-templates.xml"), "<templates><template><name>T.xml</name>"
            + "<description>Plans &amp; processes</description><parameter><param-name>p</param-name>"
            + "<value-entry type=\"select\"/></parameter></template></templates>");
        Templates t = new Templates();
        t.load(xml.toString());
        // The whole text is expected, with the entity turned into &, not just the part on one side
        // of it.
        assertEquals("Plans & processes", t.getTemplateDescription("T.xml"));
        // An empty choice list is expected as an empty list, not null.
        assertEquals(List.of(), t.getValueEntryContent("p", "T.xml"));
    }
}
