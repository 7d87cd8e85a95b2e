/*
 * Compiles JasperReports XML templates to .jasper files on demand, fills them from a JDBC
 * connection or an empty data source, and delivers the result as a PDF file, PDF bytes, a servlet
 * response or a page image. Report methods resolve the template path with setPathFor and load it
 * through getCompiledReport, which compiles the template when no .jasper file sits beside it. The
 * template folder, document folder and database name are shared instance state. getDestinationFile
 * fills in the document folder on first use, and getConnection(String) replaces the stored
 * database name. Failures are logged and returned as false or null.
 */
package reports;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

// The class supports various functionality to do with reports like: compiling, running, writing to and reading from
// files, converting to different formats


public class Jasper {

	/**
	 * Folder for written PDFs. When it is null, getDestinationFile sets it to the folder of the
	 * first template it resolves, and that value then holds for later reports.
	 */
	protected String documentFolder = null;
	/**
	 * Prefix that setPathFor adds to template names containing no path separator.
	 */
	protected String templateFolder = null;
	
	/**
	 * Name passed to Config.getConnection; getConnection() returns null while this is null.
	 */
	protected String databaseName = null;
	
	/**
	 * Set to log4j's root logger by initializeLogger and replaced by setLogPropFile or
	 * refreshLogger.
	 */
	private Logger logger = null;
    
    
	/**
	 * Sets the JVM-wide SAX driver property to the Xerces parser before any template is parsed.
	 * Unlike the other two constructors, this one does not call Config.load.
	 */
	public Jasper() {
	    System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		initializeLogger();
	}
	
	/**
	 * Same setup as the no-argument constructor, plus Config.load on the given file.
	 */
	public Jasper(String configFile) {
	    initializeLogger();
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		Config.load(configFile);
	}
	
	
	/**
	 * Also stores the database name used by getConnection() and by the savePDF overloads that take
	 * no connection.
	 */
	public Jasper(String configFile, String databaseName) {
	    initializeLogger();
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		Config.load(configFile);
		setDatabaseName(databaseName);
	}
	

	public void setTemplateFolder(String folder) {
		templateFolder = folder;
	}

	public void setDocumentFolder(String folder) {
		documentFolder = folder;
	}
	
	/**
	 * Reloads Config from another file; the stored database name is kept.
	 */
	public void setConfigFile(String configFile) {
		Config.load(configFile);
	}
	
	public void setDatabaseName(String name) {
		databaseName = name;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
	
	
	/**
	 * Callers such as savePDF pass a null result on to the fill call unchanged.
	 */
	public Connection getConnection() {
		if (databaseName != null) {
			return Config.getConnection(databaseName);
		}
		return null;
	}


	/**
	 * A null or blank name falls back to the stored one. Any other name is trimmed and becomes the
	 * stored database name for later calls, so passing " db2 " switches the instance to "db2".
	 */
	public Connection getConnection(String dbName) {
	    if (dbName == null || dbName.trim().equals("")) {
	        return getConnection(); 
	    }
	    else {
	        databaseName = dbName.trim();
	        return Config.getConnection(databaseName);
	    }
	}
	
	
	
	/**
	 * Uses the stored database name for the connection; name becomes a "_name" suffix on the
	 * output file.
	 */
	public boolean savePDF(String reportXML, Map parameters, String name) {
		return savePDF(reportXML, parameters, getConnection(), name);
	}
	

	/**
	 * Writes the PDF without a suffix, e.g. template "Plans.xml" gives Plans.pdf in the document
	 * folder.
	 */
	public boolean savePDF(String reportXML, Map parameters) {
		return savePDF(reportXML, parameters, getConnection(), null);
	}
	
	
	/**
	 * Returns false on JRException or when no compiled report can be loaded. The file goes to
	 * getDestinationFile(...) + ".pdf". For example, template "a/Plans.xml" with name "x" and no
	 * document folder gives "a/Plans_x.pdf".
	 */
	public boolean savePDF(String reportXML, Map parameters, Connection connection, String name) {
		reportXML = setPathFor(reportXML);
		try {
			JasperReport report = getCompiledReport(reportXML);
			
			if (report == null) {
				return false;
			}
			JasperPrint reportPrint = JasperFillManager.fillReport(report, parameters, connection);
			// getDestinationFile receives the already resolved path and may set documentFolder as
			// a side effect.
			String destFileName = getDestinationFile(reportXML, name);
			JasperExportManager.exportReportToPdfFile(reportPrint, destFileName + ".pdf");
		}
		catch (JRException e) {
			logException(e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Gets the connection through getConnection(String), so a non-blank databaseName also becomes
	 * the instance's stored name. Returns the PDF bytes, or null when the report cannot be loaded
	 * or filled.
	 */
	public byte[] getPDF(String reportXML, Map parameters, String databaseName) {
		reportXML = setPathFor(reportXML);
		Connection connection = getConnection(databaseName);
		if (connection != null) {
		    logger.debug("getPDF(): got connection");
		}

		byte[] document = null;
		try {
			JasperReport report = getCompiledReport(reportXML);
			logger.debug("successfully compiled template: " + reportXML);
			// isClosed can throw SQLException, which is why that exception is caught here
			// alongside JRException.
			if (connection != null && connection.isClosed()) {
			    logger.debug("connection is closed");
			}
			else {
			    logger.debug("connection is not closed");
			}
			if (report == null) {
			    logger.debug("compiled report is null");
			    return null;
			}
			// runReportToPdf fills and exports in one call, with no intermediate file.
			document = JasperRunManager.runReportToPdf(report, parameters, connection);
		}
		catch (JRException e) {
			logException(e);
			return null;
		}
		catch (SQLException se) {
		    logException(se);
		    return null;
		}
		return document;
	}



	/**
	 * Writes the PDF from getPDF straight to the HTTP response. When generation fails, an empty
	 * body with content length 0 is still sent as application/pdf.
	 */
	public void sendPDF(String reportXML, Map parameters, String databaseName, HttpServletResponse response) {
		byte[] doc = getPDF(reportXML, parameters, databaseName);
		int len = (doc == null) ? 0 : doc.length;
		
		try	{	       
			// Headers are set before getOutputStream and the body write so that they apply before
			// the response is committed.
			response.setContentType("application/pdf");
			response.setContentLength(len);
			
			ServletOutputStream output = response.getOutputStream();
			if (doc != null) {
			    output.write(doc, 0, len);
			}
			output.flush();
			output.close();
		}
  	    catch (IOException ioe) {
        	logException(ioe);
		}
	}


	/**
	 * Returns without touching the response when savePDF fails; otherwise streams the written file
	 * back to the client.
	 */
	public void saveAndSendPDF(String reportXML, Map parameters, HttpServletResponse response, String name) {
    	if (!savePDF(reportXML, parameters, name)) {
    		return;
    	}
    	// Recomputes the path savePDF wrote to, since savePDF does not return it. Both calls
    	// resolve reportXML through setPathFor and share documentFolder, so they agree.
    	String destFileName = getDestinationFile(reportXML, name);
    	try	{	       
			  response.setContentType("application/pdf");
			  ServletOutputStream out = response.getOutputStream();
			  FileInputStream fileInputStream = new FileInputStream(destFileName + ".pdf");	
			  try {
			  int read = 0;
			  // Copies one byte per read call until read returns -1 at end of file.
			  while ( (read = fileInputStream.read()) != -1 ) {
					out.write(read);								                    
			  }
			  }
			  finally {
			      // Runs in finally so the file is closed even when writing to the response
			      // throws.
			      fileInputStream.close();
			  }
			  out.close();
		}
  	    catch (IOException ie) {            
        	logException(ie);
		}
	}



	/**
	 * Same as savePDF but fills with a JREmptyDataSource, so the template gets only the parameters
	 * and no database rows. A null or blank name leaves the suffix off.
	 */
	public boolean savePDFWithoutDS(String reportXML, Map parameters, String name) {
		reportXML = setPathFor(reportXML);
		try {
			JasperReport report = getCompiledReport(reportXML);
			
			if (report == null) {
				return false;
			}
			JasperPrint reportPrint = JasperFillManager.fillReport(report, parameters, new JREmptyDataSource());
			String destFileName = getDestinationFile(reportXML, name);
			JasperExportManager.exportReportToPdfFile(reportPrint, destFileName + ".pdf");
		}
		catch (JRException e) {
			logException(e);
			return false;
		}
		return true;
	}

	
	/**
	 * Returns the PDF bytes for a template filled from an empty data source, or null after logging
	 * any failure.
	 */
	public byte[] getPDFWithoutDS(String reportXML, Map parameters) {
		reportXML = setPathFor(reportXML);
		
		byte[] document = null;
		try {
			JasperReport report = getCompiledReport(reportXML);
			if (report == null) {
				return null;
			}
			document = JasperRunManager.runReportToPdf(report, parameters, new JREmptyDataSource());
		}
		catch (JRException e) {
			logException(e);
			return null;
		}
		
		return document;
	}


    /**
     * Renders one page of a template filled from an empty data source as an AWT image at zoom 1.0.
     * pageIndex picks the page in the filled print, and a JRException yields null.
     */
    public Image getImageWithoutDS(String reportXML, Map parameters, int pageIndex) {
		reportXML = setPathFor(reportXML);

		Image image = null;
		try {
			JasperReport report = getCompiledReport(reportXML);
			
			if (report == null) {
				return null;
			}
			JasperPrint reportPrint = JasperFillManager.fillReport(report, parameters, new JREmptyDataSource());
			image = JasperPrintManager.printPageToImage(reportPrint, pageIndex, (float) 1.0);
		}
		catch (JRException e) {
			logException(e);
			return null;
		}
		
		return image;
	}
	
    
    
    /**
     * Accepts only non-blank names whose first ".xml" is at the very end. "Plans.xml" passes
     * because indexOf gives 5 and length minus 4 is 5. "Plans.jrxml" (indexOf -1) and "a.xml.bak"
     * fail.
     */
    public boolean compile(String reportXML) {
    	if (reportXML == null || reportXML.trim().equals("")) {
    		return false;
    	}
    	
    	if (reportXML.indexOf(".xml") != reportXML.length() - 4) {
    		return false;
    	}
    	
    	reportXML = setPathFor(reportXML);
    	
    	try {
			// The library writes the compiled report beside the source with a .jasper extension.
			// This is the file that getCompiledReportName looks for.
			JasperCompileManager.compileReportToFile(reportXML);
    	}
    	catch (JRException je) {
		    logException(je);
  		  	return false;
    	}
    	
    	return true;
    }
    
	
    /**
     * Builds the PDF path without its extension from the template's base name. For example,
     * documentFolder "docs" with template "t/Plans.xml" and name "x" gives "docs/Plans_x" where
     * the separator is "/". Calling setPathFor again does nothing, because a resolved path already
     * contains a separator.
     */
    private String getDestinationFile(String reportXML, String name) {
		reportXML = setPathFor(reportXML);
		int lastFileSep = reportXML.lastIndexOf(File.separator);
		int index = reportXML.lastIndexOf(".");
		
		if (documentFolder == null) {
			// Only the first call made while the folder is null sets it. Later templates from
			// other folders still write here.
			documentFolder = (lastFileSep == -1) ? "." : reportXML.substring(0, lastFileSep);
		}
		
		// Takes the text between the last separator and the last dot, so a bare "Plans.xml" gives
		// lastFileSep -1 and templateName "Plans".
		String templateName = reportXML.substring(lastFileSep + 1, index);
		String destFileName = null; 
		if (name == null || name.trim().equals("")) {
			destFileName = documentFolder + File.separator + templateName;
		}
		else {
			destFileName = documentFolder + File.separator + templateName + "_" + name;
		}
		return destFileName;
	}
   
    
 	
    //Returns null if report XML is null or empty
    private String getCompiledReportName(String reportXML) {
    	if (reportXML == null || reportXML.trim().equals("")) {
    		return null;
    	}
    	
    	reportXML = setPathFor(reportXML);
    	
    	// Swaps the part after the last dot for ".jasper", so "t/Plans.xml" maps to
    	// "t/Plans.jasper".
    	int index = reportXML.lastIndexOf(".");
    	String compiledName = reportXML.substring(0, index) + ".jasper";
    	// Compiles only when the .jasper file is missing, so an edited template is not recompiled
    	// while an older .jasper exists. compile's boolean result is ignored here, and loading
    	// then fails if nothing was produced.
    	if (!new File(compiledName).exists()) {
    		//compile the template
    		compile(reportXML);
    	}
    	return compiledName;    		
    }

    
    
    /**
     * Returns the deserialized report, or null after logging when the compiled file cannot be
     * loaded.
     */
    private JasperReport getCompiledReport(String reportXML) {
    	String compiledName = getCompiledReportName(reportXML);
    	
    	try {
			return (JasperReport) JRLoader.loadObjectFromFile(compiledName);
    	}
    	catch (JRException je) {
    		logException(je);
    	}
    	return null;
    }
    
        
    
    /**
     * With templateFolder "t", "Plans.xml" becomes "t/Plans.xml" while "x/Plans.xml" is kept as
     * is. Every name is kept when no template folder is set.
     */
    private String setPathFor(String reportXML) {
    	//concat template path to the report file name if needed 
    	if (templateFolder != null && reportXML.indexOf(File.separator) == -1) { 
  	    	return templateFolder + File.separator + reportXML;
    	}
    	return reportXML;
    }
    
 
    
    /**
     * Logs the message and then the full stack trace at error level, capturing the trace into a
     * string through a PrintWriter.
     */
    private void logException(Exception e) {
    	                  
        logger.error("Exception has occurred: " + e.getMessage());
        StringWriter s = new StringWriter();
        PrintWriter pw = new PrintWriter(s);
        e.printStackTrace(pw);
        logger.error( s.getBuffer().toString());
        pw.close();
        
    }
    
    
    /**
     * Configures log4j with a basic console setup and sets the root logger to ERROR, so the debug
     * lines in getPDF are not written under this setup.
     */
    private void initializeLogger() {
        BasicConfigurator.configure();
        logger = Logger.getRootLogger();
        logger.setLevel(Level.ERROR);
	}
    
    
    /**
     * Applies a log4j properties file, then switches to the logger named after this class so that
     * its level and appenders come from that file.
     */
    public void setLogPropFile(String log4JConfigFile) {
    	PropertyConfigurator.configure(log4JConfigFile);
    	// jasperClass is looked up once and cached in the static field.
    	logger = Logger.getLogger((jasperClass == null ? (jasperClass = classForName("reports.Jasper")) : jasperClass).getName());
    }

    
    /**
     * Switches to the class-named logger without reconfiguring log4j.
     */
    public void refreshLogger() {
    	logger = Logger.getLogger((jasperClass == null ? (jasperClass = classForName("reports.Jasper")) : jasperClass).getName());
    }
    
    
    
    /**
     * Runs compile on every entry of the folder; compile rejects names that do not end in ".xml",
     * so other files and subfolders are skipped. listFiles returns null when the path is not a
     * readable directory.
     */
    public void compileAllTemplates(String folder) {
		File tf = new File(folder);
		File[] templates = tf.listFiles();
		if (templates == null || templates.length == 0) {
			return;
		}
		for (int i = 0; i < templates.length; i++) {
			compile(templates[i].getAbsolutePath());
		}
    }
    
    
    
    /**
     * Adds templateFolder unconditionally, unlike setPathFor; setPathFor later leaves the result
     * alone because it now contains a separator. Returns the declared parameter names except
     * REPORT_CONNECTION and REPORT_DATA_SOURCE, or null when the report cannot be loaded or
     * declares none.
     */
    public String[] getParameters(String reportXML) {
    	if (templateFolder != null) {
    		reportXML = templateFolder + File.separator + reportXML;
    	}
    	JasperReport report = getCompiledReport(reportXML);
    	JRParameter[] parameters = (report == null) ? null : report.getParameters();
    	if (parameters == null || parameters.length == 0) {
    		return null;
    	}
    	// Sized two less than the total to leave out the two skipped names.
    	String[] param = new String[parameters.length - 2];
        int j = 0;
    	for (int i = 0; i < parameters.length; i++) {
    		if (parameters[i].getName().equals("REPORT_CONNECTION") || parameters[i].getName().equals("REPORT_DATA_SOURCE")) {
    		    continue;
    		}
    		param[j] = parameters[i].getName();
    		j++;
    	}
        
        return param;
    }

    
    
    /**
     * Returns the value class of the first parameter whose name matches ignoring case. Returns
     * null when none matches or the report cannot be loaded.
     */
    public Class getParameterClass(String parameterName, String reportXML) {
    	if (templateFolder != null) {
    		reportXML = templateFolder + File.separator + reportXML;
    	}
    	JasperReport report = getCompiledReport(reportXML);
    	
    	JRParameter[] parameters = (report == null) ? null : report.getParameters();
    	if (parameters == null || parameters.length == 0) {
    		return null;
    	}

    	for (int i = 0; i < parameters.length; i++) {
    		if (parameters[i].getName().equalsIgnoreCase(parameterName)) {
    	        return parameters[i].getValueClass();
    		}
    	}
    	return null;
        
    }
    
    
    
    /**
     * Uses args[0] both as the template folder and as the folder whose templates get compiled;
     * with no arguments it does nothing.
     */
    public static void main(String[] args) {
    	  
    	if (args == null || args.length == 0) {
    		return;
    	}	
        
        Jasper jasper = new Jasper();
        jasper.setTemplateFolder(args[0]);
        jasper.compileAllTemplates(args[0]);
    }
    
    
    
    //Test methods
    
    public static void test() {
        // Builds a fully configured instance and prints whether getPDF returned bytes for one
        // template.
        Jasper jasper = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
        jasper.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
        jasper.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");
        
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", "All Plans");
    	
    	byte[] doc = jasper.getPDF("PlansByStateReport.xml", parameters, "reportsdb1");
    	if (doc == null) {
    	    System.out.println("doc array is null");
    	}
    	else {
    	    System.out.println("doc array is not null");
    	}
    	
    }
    
	
	/**
	 * Writes the report from a full template path, passing the plan id boxed as an Integer
	 * parameter, with no name suffix.
	 */
	public static void generateInstancesFromPlanByStateReport(String reportTitle, int planID, String planName) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	parameters.put("planID", new Integer(planID));
    	parameters.put("planName", planName);
    	rb.savePDF(		"F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates\\InstancesFromPlanByStateReport.xml", 
    					parameters);
		System.out.println("InstancesFromPlanByStateReport.pdf was generated");
	}


	/**
	 * Compiles the template explicitly first, then writes it with the suffix "SomeName".
	 */
	public static void generatePlansByStateReport(String reportTitle) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");
		rb.compile("PlansByStateReport.xml");
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	rb.savePDF("PlansByStateReport.xml", parameters, "SomeName");
		System.out.println("PlansByStateReport_SomeName.pdf was generated");
	}


	/**
	 * Like the neighbouring generators, writes one template without a suffix, using the stored
	 * database name and only a title parameter.
	 */
	public static void generatePlansByOwnerReport(String reportTitle) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	rb.savePDF("PlansByOwnerReport.xml", parameters);
		System.out.println("PlansByOwnerReport.pdf was generated");
	}
	
	
	public static void generateInstancesByStateReport(String reportTitle) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");		
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	rb.savePDF("InstancesByStateReport.xml", parameters);
		System.out.println("InstancesByStateReport.pdf was generated");
	}
	

	public static void generateInstancesByInitiatorReport(String reportTitle) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");		
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	rb.savePDF("InstancesByInitiatorReport.xml", parameters);
		System.out.println("InstancesByInitiatorReport.pdf was generated");
	}
	
	
    public static void generateWorkItemsByStateReport(String reportTitle) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	rb.savePDF("WorkItemsByStateReport.xml", parameters);
		System.out.println("WorkItemsByStateReport.pdf was generated");
    }
    
    
    /**
     * Fills the letter without a database, passing the base directory as a File parameter. The
     * null name means the output has no suffix.
     */
    public static void generateReportsLetter(String reportTitle, File baseDirectory) {
		Jasper rb = new Jasper("F:\\Project_Dev\\Reports\\WEB-INF\\config.xml", "reportsdb1");
		rb.setDocumentFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\documents");
		rb.setTemplateFolder("F:\\Project_Dev\\Reports\\WEB-INF\\JasperReports\\templates");
    	
    	HashMap parameters = new HashMap();
    	parameters.put("ReportTitle", reportTitle);
    	parameters.put("BaseDir", baseDirectory);
    	rb.savePDFWithoutDS("ReportsLetter.xml", parameters, null);
    	System.out.println("ReportsLetter.pdf was generated");
    	
    }
    
    
   /**
    * Cache for the Class object used by setLogPropFile and refreshLogger, filled on first use.
    */
   static Class jasperClass;
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError so that callers need no
	 * try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
