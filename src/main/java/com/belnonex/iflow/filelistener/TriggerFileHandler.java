package com.belnonex.iflow.filelistener;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.model.workflow.TriggerResult;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The file handler a FileListener directory names in FileHandlerClass: it hands each file's event
 * XML to the workflow server's triggers through the client API and returns what they did. Each
 * child element of its FileHandlerConfiguration is a setting of the client session: ServerName,
 * UserName, Password (the log-in) and java.naming.provider.url (the server's RMI registry).
 * The session is made at the first file and made again after a failure of a file that was read.
 */
public class TriggerFileHandler implements FileHandlerIntf
{
    private DebugLog dLog = new DebugLog("TriggerFileHandler");
    private Properties conf = new Properties();
    private WFSession session;

    public TriggerFileHandler(String configXml) throws Exception
    {
        NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(configXml))).getDocumentElement().getChildNodes();
        for(int i=0; i< nl.getLength(); i++)
        {
            if(nl.item(i) instanceof Element)
                conf.setProperty(nl.item(i).getNodeName(), nl.item(i).getTextContent().trim());
        }
    }

    public TriggerResult processFile(String fileName)
    {
        boolean read = false;
        try
        {
            String eventXml = new String(Files.readAllBytes(Paths.get(fileName)), "UTF-8");
            read = true;
            if(session == null)
            {
                WFSession s = WFObjectFactory.getWFSession();
                s.initForApplication(null, conf);
                s.logIn(conf.getProperty("ServerName"), conf.getProperty("UserName"), conf.getProperty("Password"));
                session = s;
            }
            return WFObjectFactory.processTriggerEvent(eventXml, session);
        }
        catch(Exception e)
        {
            dLog.prn(0, "Trigger event of file " + fileName + " failed", e);
            if(read)
                session = null;
            return new TriggerResult(new long[0], new TriggerResult.TriggerChoiceMade[0], new Exception[] { e }, !read);
        }
    }
}
