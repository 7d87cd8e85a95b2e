package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.xml.om.Document;
import com.belnonex.iflow.common.xml.om.Element;
import com.belnonex.iflow.common.xml.om.ElementImpl;
import com.belnonex.iflow.common.xml.util.Name;
import com.belnonex.iflow.common.xml.util.XMLOutputStream;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.StringUTF8InputStream;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to connect the database persistence and the operative
 * data representation for trigger definition data.
 */
final class DbTriggerDefinition extends DefaultHandler
{
	public DebugLog dLog = new DebugLog("DBTriggerDefinition");
	private Connection _connection;
    private DbConnectionImpl _dbConn;
    private String tagValue  = "";
    private Stack tagStack = new Stack();
    private String currentPath; //Store the current tag path in doc
    /**
     * Filled by the SAX callbacks: index 0 holds the conditions, index 1 the actions. It is
     * replaced at each /scripts start tag.
     */
    private String[] xml_scripts;
/**
 * Creates a <code>DbTriggerDefinition</code> on a
 * <code>Connection</code>.
 *
 * @param connection Connection
 * @param dbConnection DbConnectionImpl
 */
public DbTriggerDefinition(Connection connection, DbConnectionImpl dbConnection)
{
    _connection = connection;
    _dbConn = dbConnection;
}
/**
 * Fills a trigger definition from the current row of a result set.
 */
private void populate (ResultSet rs, TriggerDefinitionStruct triggerDef) throws SQLException
{
	// The scripts column holds the XML written by convertToXML. It is split back into conditions
	// at index 0 and actions at index 1.
	String xml = rs.getString("scripts");  //Get the XML Message from the existing DB
	String[] scripts=null;
	try
	{
	   scripts = convertFromXML(xml);  //Convert XML to String[] & throw exceptions
	}
	catch(Exception e)
	{   //Create a SQLException and return it to callee
		// A SQLException from below is rethrown unchanged; anything else is wrapped, with its
		// toString as the message. The wrapper is logged in both cases.
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "populate: " + sof);
		if (e instanceof SQLException) throw (SQLException)e;
		throw sof;
	}
	triggerDef.conditions = scripts[0];
	triggerDef.actions = scripts[1];
	triggerDef.id = rs.getLong("id");
    triggerDef.typeId = rs.getInt("typeId");
    triggerDef.processDefinitionId = rs.getLong("processDefinitionId");
    triggerDef.activityDefinitionId = rs.getLong("activityDefinitionId");
    triggerDef.state = rs.getInt("state");
    triggerDef.label = rs.getString("label");
    triggerDef.description = rs.getString("description");
    triggerDef.hint = rs.getString("hint");

    // replace null values with empty strings
    if (triggerDef.description==null) triggerDef.description = "";
    if (triggerDef.conditions==null) triggerDef.conditions = "";
    if (triggerDef.actions==null) triggerDef.actions = "";
    if (triggerDef.hint==null) triggerDef.hint = "";

}

/**
 * Creates a trigger definition in the database.
 * <p>
 *
 * @param TriggerDefinitionStruct triggerDef
 * @exception SQLException
 */
public void create(TriggerDefinitionStruct triggerDef) throws SQLException
{
	// The single-row form delegates to the array form, so both share one prepared statement.
	TriggerDefinitionStruct[] triggerDefs = new TriggerDefinitionStruct[1];
	triggerDefs[0] = triggerDef;
	create(triggerDefs);
}

/**
 * Creates trigger definition(s) in the database.
 * <p>
 *
 * @param triggerDefs[] TriggerDefinitionStruct array
 * @exception SQLException
 */
public void create(TriggerDefinitionStruct[] triggerDefs) throws SQLException
{
	if (DebugLog.TRACE_INF) dLog.prn("create(triggerDef)");

	PreparedStatement stmt = null;
	try
	{
		// The placeholders follow the table's column order: id, typeId, processDefinitionId,
		// activityDefinitionId, state, label, description, scripts, hint. Reordering the columns
		// in the table breaks this insert.
		stmt = _connection.prepareStatement("INSERT INTO TriggerDefinition VALUES (?,?, ?,?, ?,?, ?,?, ?)");
	    for (int i=0; i<triggerDefs.length; i++)
	    {
			TriggerDefinitionStruct triggerDef = triggerDefs[i];

		    // data quite straight forward
		    stmt.setLong(1, triggerDef.id);
		    stmt.setInt(2, triggerDef.typeId);
		    stmt.setLong(3, triggerDef.processDefinitionId);
		    stmt.setLong(4, triggerDef.activityDefinitionId);
		    stmt.setInt(5, triggerDef.state);
		    stmt.setString(6, triggerDef.label);
		    stmt.setString(7, triggerDef.description);
		    //Convert the script string to XML

			String xmlString = null;
	    try
	    {
                xmlString = convertToXML(triggerDef.conditions, triggerDef.actions);
	    }
	  catch(Exception e)
	    { dLog.prn(0,"create: " + e);
	        // Unlike the other handlers here, this wraps with getMessage only and does not pass a
	        // SQLException through.
	        throw new SQLException(e.getMessage());
	    }
            stmt.setCharacterStream(8, new java.io.StringReader(xmlString), xmlString.length());
		    stmt.setString(9, triggerDef.hint);

		    // One row is inserted per array element. The same statement is reused, and every
		    // parameter is set again on each pass.
		    stmt.executeUpdate();
	    }
	}
	catch (SQLException sqlex)
	{
	    dLog.prn(sqlex);
	    throw sqlex;
	}
	finally
	{
	    if (stmt != null) stmt.close();
	}
}
/**
 * Reads a trigger definition.
 * <p>
 *
 * @param triggerDefId long
 * @return TriggerDefinitionStruct
 * @exception SQLException
 */
public TriggerDefinitionStruct get(long triggerDefId) throws SQLException
{
	if (DebugLog.TRACE_INF)
        dLog.prn("get("+triggerDefId+")");

	TriggerDefinitionStruct triggerDef = new TriggerDefinitionStruct();
    ResultSet rs = null;

    try
    {
	    String stmtLabel = getClass().getName() + "get";
		// The statement is cached under the class name plus the method name. getCache returns null
		// on the first call; the statement is then stored and reused on later calls rather than
		// closed here.
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
	        StringBuffer sqlString = new StringBuffer("SELECT id, typeId, processDefinitionId, ");
	        sqlString.append("activityDefinitionId, state, label, description, scripts, hint ");
	        sqlString.append(" FROM TriggerDefinition ");
	        sqlString.append("WHERE triggerDefinitionId = ?");

	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        stmt.setLong(1, triggerDefId);

        rs =  stmt.executeQuery();

        // With no matching row, the fresh struct keeps its default values. With several rows the
        // last one wins, and populate overwrites id with the value from the row.
        while (rs.next())
        {
        	triggerDef.id = triggerDefId;
        	populate (rs, triggerDef);
       	}

        rs.close();
		return triggerDef;
    }
    catch (Exception e)
    {   //Create a SQLException and return it to callee
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "get: " + sof);
		if (e instanceof SQLException) throw (SQLException)e;
		throw sof;
    }
    finally
    {
        if (rs != null) rs.close();
    }
}
/**
 * Searches trigger definitions for a process definition.
 * <p>
 *
 * @param processDefId long
 * @return TriggerDefinitionStruct[]
 * @exception SQLException
 */
public TriggerDefinitionStruct[] getForProcessDefinition(long processDefId) throws SQLException
{
	if (DebugLog.TRACE_INF)
        dLog.prn("getForProcessDefinition("+processDefId+")");

    ResultSet rs = null;
    Vector triggers = new Vector();

    try
    {
	    String stmtLabel = getClass().getName() + "getForProcessDefinition";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
	        StringBuffer sqlString = new StringBuffer("SELECT id, typeId, processDefinitionId, ");
	        sqlString.append("activityDefinitionId, state, label, description, scripts, hint ");
	        sqlString.append(" FROM TriggerDefinition ");
	        sqlString.append("WHERE processDefinitionId = ?");
	        // Only rows with activityDefinitionId -1 count as triggers of the process itself, so
	        // triggers attached to activities are excluded.
	        sqlString.append(" AND activityDefinitionId = -1");

	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        stmt.setLong(1, processDefId);

        rs = stmt.executeQuery();

        while (rs.next())
        {
                TriggerDefinitionStruct tds = new TriggerDefinitionStruct();
                populate (rs, tds);
                triggers.addElement(tds);
        }
        rs.close();
	}
	catch (Exception e)
	{   //Create a SQLException and return it to callee
	    SQLException sof = new SQLException(e.toString());
	    dLog.prn(0, "getForProcessDefinition: " + sof);
	    if (e instanceof SQLException) throw (SQLException)e;
	    throw sof;
	}

    // An empty result gives a zero-length array, never null.
    TriggerDefinitionStruct[] triggerDefArray = new TriggerDefinitionStruct[triggers.size()];
    triggers.copyInto(triggerDefArray);
    return triggerDefArray;
}
/**
 * Searches trigger definitions for an activity definition.
 * <p>
 *
 * @param actDefId long
 * @return TriggerDefinitionStruct[]
 * @exception SQLException
 */
public TriggerDefinitionStruct[] getForActivityDefinition(long actDefId) throws SQLException
{
	if (DebugLog.TRACE_INF)
        dLog.prn("getForActivityDefinition("+actDefId+")");

    ResultSet rs = null;
    Vector triggers = new Vector();

    try
    {

	    String stmtLabel = getClass().getName() + "getForActivityDefinition";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
	        StringBuffer sqlString = new StringBuffer("SELECT id, typeId, processDefinitionId, ");
	        sqlString.append("activityDefinitionId, state, label, description, scripts, hint ");
	        sqlString.append(" FROM TriggerDefinition ");
	        sqlString.append("WHERE activityDefinitionId = ?");

	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        stmt.setLong(1, actDefId);

        rs = stmt.executeQuery();

        while (rs.next())
        {
			TriggerDefinitionStruct tds = new TriggerDefinitionStruct();
        	populate (rs, tds);
        	triggers.addElement(tds);
        }
        rs.close();
	}
	catch (Exception e)
	{   //Create a SQLException and return it to callee
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "getForActivityDefinition: " + sof);
			if (e instanceof SQLException) throw (SQLException)e;
			throw sof;
	}

    TriggerDefinitionStruct[] triggerDefArray = new TriggerDefinitionStruct[triggers.size()];
	triggers.copyInto(triggerDefArray);

    return triggerDefArray;
}
/**
 * Deletes a trigger definition.
 * <p>
 *
 * @param triggerDefId long
 * @exception SQLException
 */
public void delete(long triggerDefId) throws SQLException
{
	if (DebugLog.TRACE_INF)
	  dLog.prn("delete("+triggerDefId+")");

	try
	{
	    String stmtLabel = getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
	        StringBuffer sqlString = new StringBuffer("DELETE FROM TriggerDefinition WHERE triggerDefinitionId = ?");

	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        stmt.setLong(1, triggerDefId);
        stmt.executeUpdate();
	}
	catch (Exception e)
	{   //Create a SQLException and return it to callee
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "delete: " + sof);
			if (e instanceof SQLException) throw (SQLException)e;
			throw sof;
	}
}
/**
 * Deletes trigger(s) for a process definition.
 */
public void deleteForProcessDefinition(long processDefId) throws SQLException
{
	if (DebugLog.TRACE_INF)
	  dLog.prn("deleteForProcessDefinition("+processDefId+")");

	try
	{
	    String stmtLabel = getClass().getName() + "deleteForProcessDefinition";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
	        StringBuffer sqlString = new StringBuffer("DELETE FROM TriggerDefinition WHERE processDefinitionId = ?");
	        // As in getForProcessDefinition, only rows with activityDefinitionId -1 are removed;
	        // triggers attached to activities stay.
	        sqlString.append(" AND activityDefinitionId = -1");

	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        stmt.setLong(1, processDefId);
        stmt.executeUpdate();
	}
	catch (Exception e)
	{   //Create a SQLException and return it to callee
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "deleteForProcessDefinition: " + sof);
			if (e instanceof SQLException) throw (SQLException)e;
			throw sof;
	}
}
/**
 * Deletes trigger(s) for an activity definition.
 */
public void deleteForActivityDefinition(long actDefId) throws SQLException
{
	if (DebugLog.TRACE_INF)
	  dLog.prn("deleteForActivityDefinition("+actDefId+")");

	try
	{
	    String stmtLabel = getClass().getName() + "deleteForActivityDefinition";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
	        StringBuffer sqlString = new StringBuffer("DELETE FROM TriggerDefinition WHERE activityDefinitionId = ?");

	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        stmt.setLong(1, actDefId);
        stmt.executeUpdate();
	}
	catch (Exception e)
	{	//Create a SQLException and return it to callee
		    SQLException sof = new SQLException(e.toString());
		    dLog.prn(0, "deleteForActivityDefinition: " + sof);
		    if (e instanceof SQLException) throw (SQLException)e;
		    throw sof;
	}
}
/**
 * Updates a trigger definition.
 * <p>
 *
 * @param TriggerDefinitionStruct triggerDef
 * @exception SQLException
 */
public void update(TriggerDefinitionStruct triggerDef) throws SQLException
{
	TriggerDefinitionStruct[] triggerDefs = new TriggerDefinitionStruct[1];
	triggerDefs[0] = triggerDef;
	update(triggerDefs);
}

/**
 * Updates trigger definition(s).
 * <p>
 *
 * @param TriggerDefinitionStruct[] triggerDefs
 * @exception SQLException
 */
public void update(TriggerDefinitionStruct[] triggerDefs) throws SQLException
{
	if (DebugLog.TRACE_INF) dLog.prn("update(triggerDef)");

	PreparedStatement stmt = null;
	try
	{
		stmt = _connection.prepareStatement("Update TriggerDefinition set typeId=?, processDefinitionId=?, activityDefinitionId=?, state=?, label=?, description=?, scripts=?, hint =? where id=?");
	    for (int i=0; i<triggerDefs.length; i++)
	    {
			TriggerDefinitionStruct triggerDef = triggerDefs[i];

			// not quite as straight forward as create
			stmt.setInt(1, triggerDef.typeId);
			stmt.setLong(2, triggerDef.processDefinitionId);
			stmt.setLong(3, triggerDef.activityDefinitionId);
			stmt.setInt(4, triggerDef.state);
			stmt.setString(5, triggerDef.label);
			stmt.setString(6, triggerDef.description);

			String xmlString = null;
			// A conversion failure here is wrapped by the outer handler like any other exception.
			xmlString = convertToXML(triggerDef.conditions, triggerDef.actions);
			stmt.setCharacterStream(7, new java.io.StringReader(xmlString), xmlString.length());
			stmt.setString(8, triggerDef.hint);
			// id is bound last because it fills the WHERE clause placeholder.
			stmt.setLong(9, triggerDef.id);

			stmt.executeUpdate();
	    }
	}
	catch (Exception e)
	{   //Create a SQLException and return it to callee
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "update: " + sof);
			if (e instanceof SQLException) throw (SQLException)e;
			throw sof;
	}
	finally
	{
	    if (stmt != null) stmt.close();
	}
}
/**
 * Convert conditions and actions strings to an XML representation
 *
 * @param conditions String
 * @param actions String
 * @return String xml
 */
private String convertToXML(String conditions, String actions) throws Exception
{
    Document doc = new Document();
    Element elem = null;
    Element elem1 = null;
    Element pcelem1 = null;

    // Builds
    // <scripts><conditions><PCconditions>..</PCconditions></conditions><actions><PCactions>..</PCactions></actions></scripts>.
    // convertFromXML expects exactly these element names.
    elem = new ElementImpl(Name.create("scripts"),Element.ELEMENT);
    elem1 = new ElementImpl(Name.create("conditions"),Element.ELEMENT);
    pcelem1 = new ElementImpl(Name.create("PCconditions"),Element.PCDATA);
    pcelem1.setText("");
    // Null and empty input both produce an empty element, so the two cannot be told apart after a
    // round trip.
    if (conditions != null && conditions.length() >0 )
    	pcelem1.setText(conditions);
    elem1.addChild(pcelem1, null);
    elem.addChild(elem1, null);

    elem1 = new ElementImpl(Name.create("actions"),Element.ELEMENT);
    pcelem1 = new ElementImpl(Name.create("PCactions"),Element.PCDATA);
    pcelem1.setText("");
    if (actions != null && actions.length() >0 )
    	pcelem1.setText(actions);
    elem1.addChild(pcelem1, null);
    elem.addChild(elem1, null);

    doc.addChild(elem, null);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XMLOutputStream xmlos = doc.createOutputStream(baos);
    xmlos.setOutputStyle(XMLOutputStream.PRETTY);
    doc.saveAsXML(xmlos);
    // convert the ByteArrayOutputStream to a string explicitly as UTF-8 in order to avoid
    // platform specific charset conversion
    try
    {
        String ss =  baos.toString("UTF-8");
        if (DebugLog.TRACE_INF) dLog.prn("scripts = " + ss);
        return  ss;
    }
    catch (UnsupportedEncodingException encodingEx)
    {
        DbOperationFailed sof = new DbOperationFailed(19604,encodingEx);
        dLog.prn(0, "convertToXML: " + sof.getMessage());
        throw sof;
    }
}
/**
 * Convert the XML string to conditions and action strings
 *
 * @param xmlString String
 * @return String [] scripts
 */
private String[] convertFromXML(String xmlString) throws Exception
{
	//This uses the SAX parser with "this" as content handler; so the parser populates xml_scripts
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // do not resolve external entities
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser saxParser = spf.newSAXParser();
    XMLReader myReader = saxParser.getXMLReader();
    // This object is its own content handler, so the parse state lives in its fields. One instance
    // must therefore run only one parse at a time.
    myReader.setContentHandler(this);
    InputSource is = new InputSource(new StringUTF8InputStream(xmlString)); //Convert the string to an input stream
    myReader.parse(is); //Parse it
    return xml_scripts; //return the String[] with conditions and actions
}
/**
 * SAX parser Impl: handle the opening tag
 */
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attr) throws SAXException
    {
        // Text is gathered per element and restarts at every start tag. The whitespace that pretty
        // output puts between tags is dropped this way once a child opens.
        tagValue = "";
        // The stack holds the names of the open elements, outermost first. endElement pops one
        // each time, so the path built here always matches the nesting at this start tag.
        tagStack.push (qName);//Startelement pushed
        this.currentPath = getTagPath();//get tag name till now
        // The array is created only at the /scripts start tag, with both slots null. A slot
        // becomes non-null only when its conditions or actions element appears, so a missing
        // element leaves it null, and populate then turns that into an empty string.
        if (currentPath.equals("/scripts"))
            xml_scripts = new String[2]; //new item is <scripts> create an array
        else if (currentPath.equals("/scripts/conditions"))
            xml_scripts[0] = "";        //handle conditions tag
        else if (currentPath.equals("/scripts/actions"))
            xml_scripts[1] = "";      //handle action tag
    }
/**
 * SAX parser Impl: handle the end tag
 */
    public void endElement(String namespaceURI,
                           String localName,
                           String qName) throws SAXException
    {
        this.currentPath = getTagPath();//path of the element this end tag closes
        if (currentPath.equals("/scripts/conditions"))
            xml_scripts[0] = tagValue;
        else if (currentPath.equals("/scripts/actions"))
            xml_scripts[1] = tagValue;
        // Popping keeps the stack in step with startElement, so the next path is built only from
        // elements still open.
        tagStack.pop();
    }

/**
 * SAX parser Impl: handle the tag value string
 */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
            // SAX may deliver one text node in several calls, so the pieces are appended rather
            // than assigned.
            tagValue += new String(ch, start, length);
    }
/**
 * get the Tag HierArchy Path
 */
    private String getTagPath()
    {
        // Joins the open element names, e.g. stack [scripts, conditions] gives
        // "/scripts/conditions". An empty stack gives "".
        String buffer = "";
        int size = tagStack.size();
        for (int i=0; i<size; i++)
            buffer = buffer + "/" + (String) tagStack.elementAt(i);
        return buffer;
    }

}
