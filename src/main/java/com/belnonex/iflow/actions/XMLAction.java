/*
 * Fills a process attribute from an XML template and sets process attributes from XPath
 * expressions. constructXML passes the template through QuickForm, replaces each field token with
 * the named attribute's value, and stores the text in one string attribute. setUDAFromXpathExpr
 * reads source XML from one attribute and parses a spec document. constructParams then evaluates,
 * against that source, the XPath held by each UDAName element and writes the result back through
 * the enactment context. The static dLog logger is shared by every helper and is set again by each
 * of the two public actions.
 */
package com.belnonex.iflow.actions;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.model.util.QuickForm;
import com.belnonex.iflow.model.util.QuickFormOperation;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.InputSource;

//******************************************************************************************
// DESCRIPTION:  This class defines methods for building an XML from a
// template filled with UDA values, and for setting UDAs from
// XPath expressions evaluated against an XML.
//
// PRE-CONDITION:
//
// POST-CONDITION:
//
//******************************************************************************************

public class XMLAction {
/**
 * Assigned at the start of constructXML and setUDAFromXpathExpr, so the static helpers log under
 * the name of whichever of those two actions ran last.
 */
private static DebugLog dLog;

/**
 * Appending this to an element path selects its text children, which are the node kind that
 * isTextNode accepts.
 */
public static String XPathForTextNode  = "/child::text()";
/**
 * Type names passed to setProcessAttribute; constructXML always stores its result as TYPE_STRING.
 */
private final static String TYPE_BOOLEAN = "BOOLEAN";
private final static String TYPE_INTEGER = "INTEGER";
private final static String TYPE_FLOAT = "FLOAT";
private final static String TYPE_STRING = "STRING";
	private final static String TYPE_LONG = "LONG";
	private final static String TYPE_BIGDECIMAL = "BIGDECIMAL";
	private final static String TYPE_DATE = "DATE";


/**
 * Only builds an instance and returns; no action runs.
 */
public static void main(String args[]) throws Exception {

		new XMLAction();

}

public XMLAction() {
	return;
}

//------------------------------------------------------------------------------------------
// DESCRIPTION:  This method constructs an XML using the given XML as template with variables that needs to be in this format {{UDAName}}.
// INPUTS: udaName = The process field where the result is stored.
//	     xmlString = String that needs to be parsed
//------------------------------------------------------------------------------------------
public void constructXML(String udaName, String xmlString, IflowEnactmentContextIntf iec) throws Exception {

	try
	{
		// Set before the build so the static template helper has a logger to report token errors
		// to.
		dLog = new DebugLog("Assign XML to UDA");

		// Any template error is thrown from here, so the attribute keeps its old value when the
		// build fails.
		String XMLData = constructXMLWithUDAValues(xmlString, iec);

		iec.setProcessAttribute(udaName, TYPE_STRING, XMLData);
	}
	catch(Exception e)
	{
			dLog.prn(1, "XMLAction.constructXML: "+e.getMessage());
			throw e;
	}
}



// --------------------------------------------------------------------------------------
// DESCRIPTION:  This method sets UDAs from XPath expressions.
// INPUTS:       sourceUDA = UDA holding the source XML string
//				 xmlString = XML listing the UDAName elements with the XPath expressions to read.
// --------------------------------------------------------------------------------------

public void setUDAFromXpathExpr (String sourceUDA, String xmlString, IflowEnactmentContextIntf iec) throws Exception {

	   String udaName = new String();
	   String xPath = new String();

	   dLog = new DebugLog("setUDAFromXpathExpr");

	   try
	   {
		   // The source XML is whatever string the named process attribute holds; constructParams
		   // parses it again for each call.
		   String XMLSourceUDA = iec.getProcessAttribute(sourceUDA);
		   dLog.prn(2 ,"Inside setUDAFromXpathExpr");


		   // The spec is parsed before any attribute is touched, so malformed spec XML changes
		   // nothing.
		   Document doc = parse(xmlString, iec);
		   // Selects every UDAName element at any depth. Attributes are set one element at a time,
		   // so a failure partway leaves the earlier ones already set.
		   constructParams(doc, "//UDAName", XMLSourceUDA, iec);

	   }
	   catch(Exception ex)
	   {
		dLog.prn(0 ,"XMLAction.setUDAFromXpathExpr: could not set UDA :"+udaName+" from XPath "+xPath+" - "+ex.getMessage());
		throw ex;
	   }

}

//--------------------------------------------------------------------------------------
//DESCRIPTION:  This method constructs a XML using the given XML as template with the corresponding UDA names in {{}}.
//INPUTS: xmlString - XMLString
//------------------------------------------------------------------------------------------
private static String constructXMLWithUDAValues(String xmlString, IflowEnactmentContextIntf iec) throws Exception {


	StringReader sr = new StringReader(xmlString);
	// The form is keyed by process id and activity id joined by an underscore, for example "42_7"
	// for process 42 at activity 7, and is built from the template text.
	QuickForm qfo = new QuickForm(new StringBuffer().append(iec.getProcessId()).append("_").append(iec.getCurrentActivityId()).toString(), sr);
	int size = qfo.opList.length;

	StringWriter sw = new StringWriter();

	StringReader xmlresource = new StringReader(xmlString);

	for(int i=0; i<size; ++i) {
		QuickFormOperation op = qfo.opList[i];
		// Only field tokens are replaced. Input, select, textarea, hidden and unrecognised tokens
		// abort the whole build with an exception naming the token, and all other operations copy
		// their text unchanged.
		switch (op.opCode) {
			case QuickForm.FIELD:
				try {
					// A failed attribute lookup is rethrown with the token name so the message
					// shows which {{Field ...}} placeholder failed.
					QuickForm.writeHtml(sw, iec.getProcessAttribute(op.paramValue));
				} catch(Exception e) {
					dLog.prn(1, "XMLAction:constructXMLWithUDAValues:"+e.getMessage());
					throw new Exception("Unable to handle token {{Field "+op.paramValue+"}} because: "+e.getMessage());
				}
				break;

			case QuickForm.INPUT:
				  {
				  String msg = "XMLAction:constructXMLWithUDAValues: Not a valid for Token";
				  dLog.prn(1,msg);
				  throw new Exception("This is not a valid Token - Unable to handle token {{Input "+op.paramValue+"}} because: "+msg);
				  }

			case QuickForm.SELECT:
				  {
				  String msg = "XMLAction:constructXMLWithUDAValues: Not a valid for Token";
				  dLog.prn(1,msg);
				  throw new Exception("This is not a valid Token - Unable to handle token {{ "+op.paramValue+"}} because: "+msg);
				  }
			case QuickForm.UNKNOWN:
				  {
				  String msg = "XMLAction:constructXMLWithUDAValues: Not a valid for Token";
				  dLog.prn(1,msg);
				  throw new Exception("This is not a valid Token - Unable to handle token {{"+op.paramValue+"}} because: "+msg);
				  }
			case QuickForm.TEXTAREA:
				{
				   String msg = "XMLAction:constructXMLWithUDAValues: Not a valid for Token";
				   dLog.prn(1,msg);
				   throw new Exception("This is not a valid Token - Unable to handle token {{ "+op.paramValue+"}} because: "+msg);
				}
			case QuickForm.HIDDEN:
				{
				   String msg = "XMLAction:constructXMLWithUDAValues: Not a valid for Token";
				   dLog.prn(1,msg);
				   throw new Exception("This is not a valid Token - Unable to handle token {{Hidden "+op.paramValue+"}} because: "+msg);
				}

			default:
				sw.write(op.paramValue);
		}//switch
	}//for
	return sw.toString();
}

//---------------------------------------------------------------------------
//DESCRIPTION:  Parses the XML Resulting doc from an action to process UDAs.
//INPUTS: xPath - expression selecting the UDAName elements in doc
//------------------------------------------------------------------------------------------
   private static void constructParams(Document doc, String xPath, String XMLSourceData, IflowEnactmentContextIntf iec) throws Exception{

	dLog.prn(2 ,"XMLSourceData: " + XMLSourceData);


	try
	{
		// The source document is parsed once here and shared by every UDAName element that
		// follows.
		Document sourceDoc = parse(XMLSourceData, iec);
		NodeIterator nl = getNodes(doc, xPath);
		Node node;
		while ((node = nl.nextNode()) != null) {
			NamedNodeMap attributes = node.getAttributes();
			// Attributes are read by position: the first gives the target attribute name, the
			// second its type, and the third the XPath to evaluate.
			Node attributeNode = attributes.item(0);
			String udaName = attributeNode.getNodeValue();
			String udaType = attributes.item(1).getNodeValue();
			String udaValue = attributes.item(2).getNodeValue();

			dLog.prn(2 ,"UDAName:" + udaName + " UDAType:" + udaType + " UDAValue:" + udaValue);

			// A new evaluator is made for each element. The resolver is built on the source
			// document, so namespace prefixes declared there can be used in the expression.
			XPathEvaluator evaluator = new XPathEvaluatorImpl(sourceDoc);
			XPathNSResolver resolver = evaluator.createNSResolver(sourceDoc);
			// With ANY_TYPE the evaluator chooses the natural result type: boolean, number,
			// string, or an unordered node iterator for node-sets.
			XPathResult result = (XPathResult)evaluator.evaluate(udaValue, sourceDoc, resolver, XPathResult.ANY_TYPE, null);

			// Only the boolean, number, string and unordered node iterator cases write an
			// attribute; the other result types are only logged.
			short returnType = result.getResultType();

	    	  if(returnType == XPathResult.ANY_UNORDERED_NODE_TYPE)
            {
              dLog.prn(2 ,"XPathResult.ANY_UNORDERED_NODE_TYPE");
              
            }

			if(returnType == XPathResult.BOOLEAN_TYPE)
			{
				dLog.prn(2 ,"XPathResult.BOOLEAN_TYPE");
				boolean data = result.getBooleanValue();
				dLog.prn(2 ,"Value Set for Xpath: " + udaValue + " is " + data);

				// Stored as the text "true" or "false".
				iec.setProcessAttribute(udaName, udaType, data + "");
            }


			if(returnType == XPathResult.FIRST_ORDERED_NODE_TYPE)
            {
              dLog.prn(2 ,"XPathResult.FIRST_ORDERED_NODE_TYPE");

            }


			if(returnType == XPathResult.NUMBER_TYPE)
            {
				dLog.prn(2 ,"XPathResult.NUMBER_TYPE");
				// The number is a double, so a count such as count(//item) over three items is
				// stored as "3.0".
				String numberValue = result.getNumberValue() + "";
				dLog.prn(2 ,"Value Set for Xpath: " + udaValue + " is " + numberValue);

                iec.setProcessAttribute(udaName, udaType, numberValue);
            }

			if(returnType == XPathResult.ORDERED_NODE_ITERATOR_TYPE)
            {
              dLog.prn(2 ,"XPathResult.ORDERED_NODE_ITERATOR_TYPE");

            }

			if(returnType == XPathResult.ORDERED_NODE_SNAPSHOT_TYPE)
            {
              dLog.prn(2 ,"XPathResult.ORDERED_NODE_SNAPSHOT_TYPE");

            }

			if(returnType == XPathResult.STRING_TYPE)
			{
				dLog.prn(2 ,"XPathResult.STRING_TYPE");
				String data = result.getStringValue();
				dLog.prn(2 ,"Value Set for Xpath: " + udaValue + " is " + data);
                iec.setProcessAttribute(udaName, udaType, data);
            }


			if(returnType == XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE)
            {
              dLog.prn(2 ,"XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE");

            }

			if(returnType == XPathResult.ANY_TYPE)
            {
              dLog.prn(2 ,"XPathResult.ANY_TYPE");

            }
			if (returnType == XPathResult.UNORDERED_NODE_ITERATOR_TYPE) {
				dLog.prn(2 ,"XPathResult.UNORDERED_NODE_ITERATOR_TYPE");
				Node textNode ;
				StringBuffer data = new StringBuffer();
				// Only text and CDATA nodes are kept, each followed by a space, and the attribute
				// is rewritten after each one. Text nodes "a" and "b" therefore leave "a b " as
				// the final value. If no text node matches, the attribute is left unchanged.
				while ((textNode = result.iterateNext()) != null) {
					if (isTextNode(textNode)) {
						data.append(textNode.getNodeValue() + " ");
						iec.setProcessAttribute(udaName, udaType, data.toString());
						dLog.prn(2 ,"Value Set for Xpath: " + udaValue + " is " + data);
					}
				}
			}
		}
	}
	catch (Exception ex)
	{
		throw ex;
	}
}


/**
 * Logs the failure and returns null instead of throwing when XPathAPI cannot select nodes.
 */
public static NodeIterator getNodes(Document doc, String xpath) {
      NodeIterator nl = null;
      try {
         nl = XPathAPI.selectNodeIterator(doc, xpath);
      } catch (Exception e) {
      					dLog.prn(1, "XMLAction.NodeIterator: "+e.getMessage());
      }
      return nl;
   }


//------------------------------------------------------------------------------------------
//DESCRIPTION:  This method parses the XML.
//INPUTS: xmlString - XMLString
//------------------------------------------------------------------------------------------
   public static Document parse(String xmlString, IflowEnactmentContextIntf iec) throws Exception{

	   Document doc=null;

	try
	{
		// When tracing is on, the whole input is logged, including every attribute value it
		// contains.
		if(DebugLog.TRACE_INF)
		{
			dLog.prn("XMLAction:parse - Actual XMl Input: " + xmlString);
		}

		// create factory
		DocumentBuilderFactory dfactory = null;

		StringReader sr = new StringReader(xmlString);

		// create input source
		InputSource in = new InputSource(sr);

		// create factory
		dfactory = DocumentBuilderFactory.newInstance();

		// Namespace awareness lets the evaluator resolve prefixed names in the parsed documents.
		dfactory.setNamespaceAware(true);

		// do not resolve external entities
		dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both kinds of external entity are switched off, so the parser does not load content from
		// outside the given string.
		dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// create builder
		javax.xml.parsers.DocumentBuilder docBuilder = dfactory.newDocumentBuilder();

		doc = docBuilder.parse(in);

		return doc;
	}
	catch(Exception e)
	{
		dLog.prn(1, "XMLAction:parse:"+e.getMessage());
		throw e;
	}
}

   /**
    * @return if the Node is a text-containing Node (or at least
    * reported as such by the parser).
    */
   static boolean isTextNode(Node n) {
      // Null is treated as not text, so callers need no separate null check.
      if (n == null)
         return false;
      short nodeType = n.getNodeType();
      // Element, attribute and comment nodes are rejected, so an XPath must select text() children
      // to yield a value.
      return nodeType == Node.CDATA_SECTION_NODE || nodeType == Node.TEXT_NODE;
   }
}
