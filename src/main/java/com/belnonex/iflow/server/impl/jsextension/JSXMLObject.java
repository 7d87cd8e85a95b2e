package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.InputSource;

/**
 * Supports getting Xpath values from an XML once it is parsed
 * into a DOM tree.
 */
public class JSXMLObject extends ScriptableObject
{
  String fileName    = null;
  Document doc       = null;
  Transformer serializer = null;

  DebugLog dLog = new DebugLog("JSXMLObject");

  public JSXMLObject()
  {
    dLog.prn("JSXMLObject()");
  }

  public JSXMLObject(String xmlFile) throws Exception
  {
    dLog.prn("JSXMLObject("+xmlFile+")");
    // The string "undefined" is treated as no file, so the object starts without a document until
    // setFile is called.
    if( !xmlFile.equals("undefined") )
      setXMLFile(xmlFile);
  }

  /**
   * Javascript function to expose setFile via Javascript
   */
  public void jsFunction_setFile(String xmlFile) throws Exception
  {
    dLog.prn("JSXMLObject:setFile("+xmlFile+")");
    setXMLFile(xmlFile);
  }

  /**
   * Return value in Node of XML file indicated by parameter xpath
   * @param xpath String parameter
   * @return String containing value in xml node
   */
  public String jsFunction_getXMLData(String xpath) throws Exception
  {
    try
    {
      return getXpathValue(xpath);
    }
    catch( Exception jsee )
    {
      // The trace is printed here and the same exception is rethrown, so the calling script still
      // sees the failure.
      jsee.printStackTrace();
      throw jsee;
    }
  }

  /**
   * Returns name of Javascript component
   */

  public String getClassName()
  {
    dLog.prn("getClassName()"+"JSXMLObject");
    return "JSXMLObject";
  }

  /**
   * Logs the lookup and returns the property value from the superclass.
   * @param name String containing the property name
   * @param start Scriptable object where the lookup started
   */

  public Object get(String name, Scriptable start)
  {
    dLog.prn("JSXMLObject:get(Name "+name+")");
    return super.get(name, start);
  }

  /**
   * Logs the name/value pair and stores it through the superclass.
   */

  public void put(String name, Scriptable start, Object value)
  {
    dLog.prn("JSXMLObject:put(Name "+name+" Value "+value+")");
    super.put(name, start, value);
  }

  /**
   * Storing fileName and building a DOM tree using constructDOMTree
   * @param xmlFile string name of XML file
   */
  public void setXMLFile(String xmlFile) throws Exception
  {
    fileName = xmlFile;
    constructDOMTree(xmlFile);
  }

  public void setXMLString(String xmlString) throws Exception
  {
    // No file backs a tree built from a string.
    fileName = null; // Set fileName to null
    constructDOMTree(new InputSource(new StringReader(xmlString)));
  }

  /**
   * Build DOM Tree using the path provided and also sets up XML
   * serializer object
   * @param fullPath String containing an absolute or relative path
   * name to parseable XML document
   */
  private void constructDOMTree(String fullPath) throws Exception
  {
    // A null or empty path is ignored, and the previously built document and serializer stay in
    // place.
    if ((fullPath != null) && (fullPath.length() > 0))
    {
      FileInputStream in = null;
      try
      {
        dLog.prn("Loading classes, parsing "+fullPath+", and setting up serializer");

        in = new FileInputStream(fullPath);
        constructDOMTree(new InputSource(in));
      }
      catch (Exception ex)
      {
        // A failed load clears the document, so no earlier tree survives it.
        doc = null;
        dLog.prn(0, "Failed to construct DOM Tree from XML file : "+fullPath);
        dLog.prn(ex);
        throw ex;
      }
      finally
      {
        // Parsing has consumed the whole stream by now, so it can be closed whatever the outcome.
        if (in != null)
          in.close();
      }
    }
  }

  /**
   * Shared by file and string loading; every successful call replaces both the document and the
   * serializer.
   */
  void constructDOMTree(InputSource in) throws Exception
  {
    try
    {
      // Step 1: create a DocumentBuilderFactory and configure it
      DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();

      // Optional: set various configuration options
      dfactory.setNamespaceAware(true);
      // Do not resolve external entities
      dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      // Step 2: create a DocumentBuilder that satisfies the constraints
      // specified by the DocumentBuilderFactory
      DocumentBuilder dbuilder = dfactory.newDocumentBuilder();

      // Step 3: parse the input file to get a Document object
      doc = dbuilder.parse(in);

      // Step 4: create a TransformerFactory and configure it
      TransformerFactory tfactory = TransformerFactory.newInstance();

      // Step 5: create a Transformer that satisfies the constraints
      // specified by the TransformerFactory and omits the XML declaration
      serializer = tfactory.newTransformer();
      // Each matched node is serialized into the same writer, so a declaration would otherwise
      // precede every node.
      serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    }
    catch (Exception ex)
    {
      doc = null;
      dLog.prn(0, "Failed to construct DOM Tree from XML Input Source");
      dLog.prn(ex);
      throw ex;
    }
  }

  /**
   * With ANY_TYPE the evaluator picks the result type, and node-sets come back as an unordered
   * node iterator. Only boolean, number, string and that iterator produce text; every other type
   * yields an empty string.
   */
  String getXpathValue(String xpath) throws Exception
  {
    dLog.prn("getXpathValue "+xpath);

    // Step 1: create an evaluator
    XPathEvaluator xpe       = new XPathEvaluatorImpl(doc);
    // Step 2: create a root namespace resolver/Xpath function resolver
    XPathNSResolver resolver = xpe.createNSResolver(doc);

    // Step 3: Obtain result by processing an xpath with XPath object
    //         and other values
    XPathResult result = (XPathResult)xpe.evaluate(xpath, doc, resolver, XPathResult.ANY_TYPE, null);

    // Step 4: Determine type of returned response and appropriately
    // process
    short retType = result.getResultType();
    //
    // boolean type
    //
    if (retType == XPathResult.BOOLEAN_TYPE)
    {
      dLog.prn(2, "XPathResult.BOOLEAN_TYPE");

      // Yields "true" or "false".
      String data = new Boolean(result.getBooleanValue()).toString();

      dLog.prn(2, "Value Set for Xpath: "+xpath+" is "+data);

      return data;
    }

    //
    // number type
    //
    else if (retType == XPathResult.NUMBER_TYPE)
    {
      dLog.prn(2, "XPathResult.NUMBER_TYPE");

      // Always in double form: count() of 3 gives "3.0", and a non-numeric value gives "NaN".
      String data = new Double(result.getNumberValue()).toString();

      dLog.prn(2, "Value Set for Xpath: "+xpath+" is "+data);

      return data;
    }

    //
    // string type
    //
    else if (retType == XPathResult.STRING_TYPE)
    {
      dLog.prn(2, "XPathResult.STRING_TYPE");

      String data = result.getStringValue();

      dLog.prn(2, "Value Set for Xpath: "+xpath+" is "+data);

      return data;
    }

    //
    // unordered node iterator
    //
    else if (retType == XPathResult.UNORDERED_NODE_ITERATOR_TYPE)
    {
      Node xpNode;

      StringWriter sw = new StringWriter();
      dLog.prn(2, "XPathResult.UNORDERED_NODE_ITERATOR_TYPE");

      // The document must not change while this iterator is in use.
      while( (xpNode = result.iterateNext()) != null )
      {
        if( !isTextNode(xpNode) )
        {
          dLog.prn("*** Is not Text node");
          // Non-text nodes such as elements are appended as markup.
          serializer.transform(new DOMSource(xpNode), new StreamResult(sw));
        }
        else
        {
          dLog.prn("*** Is a Text node");
          // Adjacent text and CDATA siblings are appended as well, so "a<![CDATA[b]]>c" selected
          // at "a" yields "abc".
          sw.write(xpNode.getNodeValue());
          Node nn = xpNode.getNextSibling();
          while( isTextNode(nn) )
          {
            sw.write(nn.getNodeValue());
            nn = nn.getNextSibling();
          }
          dLog.prn(2, "Value Set for Xpath: "+xpath+" is "+sw);
        }
      }

      // Values are concatenated with no separator; no matching node gives "".
      return sw.toString();
    }

    //
    // unordered node type
    //
    else if (retType == XPathResult.ANY_UNORDERED_NODE_TYPE)
      dLog.prn(2, "XPathResult.ANY_UNORDERED_NODE_TYPE");

    //
    // first ordered node type
    //
    else if (retType == XPathResult.FIRST_ORDERED_NODE_TYPE)
      dLog.prn(2, "XPathResult.FIRST_ORDERED_NODE_TYPE");

    //
    // ordered node iterator
    //
    else if (retType == XPathResult.ORDERED_NODE_ITERATOR_TYPE)
      dLog.prn(2, "XPathResult.ORDERED_NODE_ITERATOR_TYPE");

    //
    // ordered node snapshot
    //
    else if (retType == XPathResult.ORDERED_NODE_SNAPSHOT_TYPE)
      dLog.prn(2, "XPathResult.ORDERED_NODE_SNAPSHOT_TYPE");

    //
    // unordered node snapshot
    //
    else if (retType == XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE)
      dLog.prn(2, "XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE");

    //
    // any type
    //
    else if (retType == XPathResult.ANY_TYPE)
      dLog.prn(2, "XPathResult.ANY_TYPE");

    //
    // No matching response type
    //

    return "";
  }

  /**
   * Null gives false, which ends the sibling walk after the last child.
   */
  static boolean isTextNode(Node n)
  {
    if( n==null )
      return false;

    short nodeType = n.getNodeType();
    return (nodeType==Node.CDATA_SECTION_NODE || nodeType==Node.TEXT_NODE);
  }

}
