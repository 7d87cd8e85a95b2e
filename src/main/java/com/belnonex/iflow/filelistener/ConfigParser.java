/*
 * Turns a FileListener XML configuration into a Vector of DirectoryConf objects. parse loads the
 * file into memory and runs a SAX pass in which startElement, characters and endElement build each
 * Directory on a stack, with its OnSuccess and OnError settings nested above it. A second DOM pass
 * through XpathHelper then attaches the raw FileHandlerConfiguration content to each DirectoryConf
 * by position. The element code chosen in startElement decides where characters stores text, so
 * these methods rely on SAX calling them in document order.
 */
package com.belnonex.iflow.filelistener;

import com.belnonex.iflow.common.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class ConfigParser extends DefaultHandler
{
    /**
     * Codes kept in currentElement to tell characters which field the current text belongs to; the
     * name constants below are matched case-insensitively against qName.
     */
    private static final int ELEM_UNKNOWN                  = -1;
    private static final int ELEM_DIRECTORY                =  1;
    private static final int ELEM_PATH                     =  2;    
    private static final int ELEM_SCAN_INTERVAL            =  3;
    private static final int ELEM_STABLE_TIME              =  4;    
    private static final int ELEM_ON_SUCCESS               =  5;
    private static final int ELEM_ON_ERROR                 =  6;
    private static final int ELEM_MOVE                     =  7;
    private static final int ELEM_DELETE                   =  8;
    private static final int ELEM_FILE_HANDLER_CONF        =  9;
    private static final int ELEM_FILE_HANDLER_CLASS       = 10;
    private static final int ELEM_FILE_HANDLER_CUSTOM_INFO = 10;    
    private static final String ELEM_NAME_DIRECTORY                = "Directory";
    private static final String ELEM_NAME_PATH                     = "Path";
    private static final String ELEM_NAME_SCAN_INTERVAL            = "ScanInterval";
    private static final String ELEM_NAME_STABLE_TIME              = "StableTime";
    private static final String ELEM_NAME_ON_SUCCESS               = "OnSuccess";
    private static final String ELEM_NAME_ON_ERROR                 = "OnError";
    private static final String ELEM_NAME_MOVE                     = "Move";
    private static final String ELEM_NAME_DELETE                   = "Delete";
    private static final String ELEM_NAME_FILE_HANDLER_CONF        = "FileHandlerConf";
    private static final String ELEM_NAME_FILE_HANDLER_CLASS       = "FileHandlerClass";
    private static final String ELEM_NAME_FILE_HANDLER_CUSTOM_INFO = "FileHandlerCustomInfo";

    /**
     * Holds the DirectoryConf being built and, above it while inside OnSuccess or OnError, its
     * PostProcessingConf; characters writes to whatever object is on top.
     */
    private Stack stack = new Stack(); //<DirectoryConf or PostProcessingConf>
    /**
     * Finished DirectoryConf objects in the order their Directory elements close; the XPath
     * position used in parse relies on this order.
     */
    private Vector dirConfs = new Vector(); //<DirectoryConf>

    private int currentElement = ELEM_UNKNOWN;

    /**
     * Collects the pieces of one text run; it is cleared at every start and end tag so that text
     * from neighbouring elements is not joined.
     */
    private StringBuffer textBuf = new StringBuffer();

    private DebugLog dLog = new DebugLog("ConfigParser");

    // Convert an XML file to Vector of DirectoryConf Objects
    public Vector parse(String fileName)
    {       
        try
        {
            File confFile = new File(fileName);
            // The buffer is sized from the file length, cast to int, so the whole file is meant to
            // fit in one array.
            byte[] fileContents = new byte[(int)confFile.length()];

            // Load the entire config file into memory..
            FileInputStream fis = new FileInputStream(confFile);
            fis.read(fileContents, 0, fileContents.length);            
            fis.close();
            // Then use a ByteArrayInputStream to feed it into sax parser
            ByteArrayInputStream strBufInStrm = new ByteArrayInputStream(fileContents);
            
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities are turned off so the parser does not load content referenced
            // outside the configuration file.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = spf.newSAXParser();
            XMLReader myReader = saxParser.getXMLReader();

            // This object receives the SAX callbacks, filling stack and dirConfs while the parse
            // runs.
            myReader.setContentHandler(this);
            InputSource is = new InputSource(strBufInStrm);    
            // Start the parse.....
            myReader.parse(is);

            // Open the file again to read it using our XPATH helper
            // to extract the raw XML of the FileHandlerConfiguration element..
            fis = new FileInputStream(confFile);
            // The file is read a second time as a DOM, since the SAX handler keeps no nested
            // markup for FileHandlerConfiguration.
            XpathHelper xh = new XpathHelper(fis);

            // For example, entry 0 gets the result of //Directory[1]//FileHandlerConfiguration;
            // XpathHelper returns null when that Directory has no such element.
            for(int i=0; i< dirConfs.size(); i++)
            {
                // XPATH being used below is 1-based.. so add 1 to get O/P..
                ((DirectoryConf)(dirConfs.elementAt(i))).fileHandlerConfigXml = 
                    xh.getFileHanderConfiguration("//Directory[" + (i+1) + "]//FileHandlerConfiguration");
                dLog.prn(2, "custom info : " + 
                    ((DirectoryConf)(dirConfs.elementAt(i))).fileHandlerConfigXml);
            }                    
        }
        catch(Exception e)
        {
            // Any failure, from reading the file to a bad number or a failed cast in the handlers,
            // ends up here; the caller still receives the DirectoryConf objects completed before
            // it.
            dLog.prn(0, 
                     "Failed to parse FileListener configuration file : " + fileName);
            dLog.prn(e);
        }
        return dirConfs;
    }

    /**
     * Directory, OnSuccess and OnError push a new holder object, while leaf elements only record a
     * code for characters. Delete sets the flag on the top of the stack, so it must sit inside
     * OnSuccess or OnError. Unmatched elements, FileHandlerConf and FileHandlerCustomInfo among
     * them, set ELEM_UNKNOWN.
     */
    public void startElement (String namespaceURI, String localName, String qName, Attributes attr)
                     throws SAXException
    {
       if(DebugLog.TRACE_INF) dLog.prn("startElement():" + qName);
       textBuf.setLength(0);
       if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_DIRECTORY)) 
       {
           DirectoryConf dirConf = new DirectoryConf();
           stack.push(dirConf);
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_PATH)) 
       {
           currentElement = ConfigParser.ELEM_PATH;
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_SCAN_INTERVAL)) 
       {
           currentElement = ConfigParser.ELEM_SCAN_INTERVAL;
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_STABLE_TIME)) 
       {
           currentElement = ConfigParser.ELEM_STABLE_TIME;
       }       
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_ON_SUCCESS)) 
       {
           // OnSuccess and OnError build the same kind of object; which DirectoryConf field
           // receives it is decided in endElement when it is popped.
           PostProcessingConf ppc = new PostProcessingConf();
           stack.push(ppc);
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_ON_ERROR)) 
       {
           PostProcessingConf ppc = new PostProcessingConf();
           stack.push(ppc);
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_DELETE)) 
       {
           ((PostProcessingConf)(stack.peek())).deleteFile = true;
           currentElement = ConfigParser.ELEM_DELETE;
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_MOVE)) 
       {
           currentElement = ConfigParser.ELEM_MOVE;
       }
       else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_FILE_HANDLER_CLASS)) 
       {
           currentElement = ConfigParser.ELEM_FILE_HANDLER_CLASS;
       }
       else
       {
           currentElement = ELEM_UNKNOWN;
       }
    }


    /**
     * Closing tags fold finished objects back down the stack: a Directory moves to dirConfs, and
     * an OnSuccess or OnError is popped and stored on the DirectoryConf beneath it. Ends of leaf
     * elements change nothing, so currentElement keeps its code until the next start tag.
     */
    public void endElement (String namespaceURI, String localName, String qName)
                     throws SAXException
    {
        if(DebugLog.TRACE_INF) dLog.prn("endElement():" + qName);
        textBuf.setLength(0);
        
        if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_DIRECTORY)) 
        {
            dirConfs.addElement(stack.pop());
        }
        else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_ON_SUCCESS)) 
        {
            PostProcessingConf ppc = (PostProcessingConf)(stack.pop());
            // This requires OnSuccess and OnError to sit directly inside a Directory, so that a
            // DirectoryConf lies just below the popped object.
            DirectoryConf dirConf = (DirectoryConf)(stack.peek());
            dirConf.onSuccess = ppc;
        }
        else if(qName.equalsIgnoreCase(ConfigParser.ELEM_NAME_ON_ERROR)) 
        {
            PostProcessingConf ppc = (PostProcessingConf)(stack.pop());
            DirectoryConf dirConf = (DirectoryConf)(stack.peek());
            dirConf.onError = ppc;
        }        
    }


    public void characters (char ch[], int start, int length)
                     throws SAXException
    {
           // SAX may deliver one text node in several calls. The calls are collected, and the
           // text so far is trimmed and handled on each call.
           textBuf.append(ch, start, length);
           String rawValue = textBuf.toString();
           String value = rawValue.trim();
           if(DebugLog.TRACE_INF) dLog.prn("value : " + value);
           // Whitespace-only runs, such as indentation between tags, stop here and never reach the
           // switch.
           if(value.equals("")) return;     

           // The cast follows the element code, so Path, ScanInterval, StableTime and
           // FileHandlerClass need a DirectoryConf on top, and Move needs a PostProcessingConf.
           Object obj = stack.peek();
           switch(currentElement)
           {
               case ELEM_PATH :
                    ((DirectoryConf)obj).dirPath = value;
                    break;
               // Because the text so far is parsed on every call, a value delivered as "12" then
               // "00" is first stored as 12 and then replaced by 1200.
               case ELEM_SCAN_INTERVAL :
                    ((DirectoryConf)obj).scanInterval = Long.parseLong(value);
                    break;
               case ELEM_STABLE_TIME :
                    ((DirectoryConf)obj).stableTime = Long.parseLong(value);
                    break;
               case ELEM_MOVE :
                    ((PostProcessingConf)obj).moveFileToDir = value;
                    break;
               case ELEM_FILE_HANDLER_CLASS :
                    ((DirectoryConf)obj).fileHandlerClass = value;
                    break;                                        
               // Text under elements that map to no field, such as FileHandlerCustomInfo, is only
               // logged.
               default:
                     dLog.prn(2, 
                             "Cannot process data " + value);            
           }
    }
    
    private String getTagPath()
    {
       return null;
    }
}
