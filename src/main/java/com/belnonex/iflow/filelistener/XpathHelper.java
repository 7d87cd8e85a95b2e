package com.belnonex.iflow.filelistener;

import com.belnonex.iflow.common.DebugLog;

import java.io.FileInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * Holds the config file as a DOM and returns what an XPath query selects as one string.
 */
class XpathHelper
{
   Document doc = null;
   Transformer serializer = null;
   private DebugLog dLog = new DebugLog("XpathHelper");

   public XpathHelper(FileInputStream fins) throws Exception
   {    
       // Reads custom XML that contains text content 
       // and/or non-text nodes under the element that is 
       // used to represent the custom XML.
       // If only text nodes are found, their text is carried forward;
       // otherwise the serialized non-text nodes are carried forward.
       setUpDomTree(fins);
   }

   // Helper method that returns if a node is essentially a text node
   // Start with primitive text nodes.. and also account for CDATA
   // sections.
   private boolean isTextNode(Node n)
   {
     if(n == null) return false;
     short nodeType = n.getNodeType();
     return ((nodeType == Node.CDATA_SECTION_NODE) ||
         (nodeType == Node.TEXT_NODE));
   }

   public void setUpDomTree(FileInputStream fins) throws Exception
   {
     InputSource in = new InputSource(fins);

        // Convert the passed stream-based raw XML file into a DOM doc
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        // External entities are disabled, as in ConfigParser.
        dfactory.setNamespaceAware(true);
        dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        doc = dfactory.newDocumentBuilder().parse(in);
        
        // Initialize a transformer in case we encounter non-text content
        serializer = TransformerFactory.newInstance().newTransformer();   
        // Fragments are written without an XML declaration, so several matches can be
        // concatenated.
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
   }

   /**
    * Returns null when nothing matches. If any text node matched, only the text is returned and
    * serialized elements are discarded.
    */
   public String getFileHanderConfiguration(String xpath) throws Exception
   {           
       dLog.prn(2, "Querying DOM using " + xpath);
       // Iterator over the selected node-set..
       NodeIterator nl = XPathAPI.selectNodeIterator(doc, xpath);
       Node node;
       StringBuffer sb = null; //to store text content
       StringWriter  sw = null; //used when element nodes are encountered
       
       while((node = nl.nextNode()) != null)
       {             
           // An XPath that ends at an element name selects elements, not text. Such matches take
           // the branch below and are serialized including their own tag.
           if(isTextNode(node))
           {
               dLog.prn(2, "TextNode");                
               if(sb == null) sb = new StringBuffer(); 
               sb = sb.append(node.getNodeValue());
               // Fetch all the consecutive text nodes wrt the current node
               Node nn = node.getNextSibling();
               // A null sibling ends the loop, since isTextNode returns false for null.
               while(isTextNode(nn))
               {
                    sb.append(nn.getNodeValue());
                    nn = nn.getNextSibling();
               }
            }
            else
            {
                // This is a non-text node
                // So transform it and copy to the output..
                // In order to not lose any structure/text 
                // nor other intermediate nodes
                dLog.prn(2, "Non-TextNode");                                
                if(sw == null) sw = new StringWriter();
                // Every matched element is appended to the same writer, so several matches come
                // back as one string.
                serializer.transform(new DOMSource(node), new StreamResult(sw));
            }              
       }
       String returnXml = null;
       if(sb != null) returnXml = sb.toString();
       else if(sw != null) returnXml = sw.toString();
       return returnXml;
   }   
}
