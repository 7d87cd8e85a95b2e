package com.belnonex.iflow.clientlisteners;

import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.utilities.ClientListenerHelper;
import com.belnonex.iflow.utilities.ConfigParser;
import com.belnonex.iflow.utilities.FixedUdaBean;
import com.belnonex.iflow.utilities.HandleEventParser;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.DOM2Writer;
import org.w3c.dom.Element;

/**
 * The SOAP client listener, a message service of the Apache SOAP router (urn:HRClientListener,
 * urn:POClientListener). A handleEvent request's last attribute names its source (the
 * request's namespace, the service id, when it has no other); the source's clientlistener in
 * $CONFIGDIRECTORY/clientlisteners.xml says which published plan to start, on which server and
 * with which account. The process gets the request's handleEvent XML
 * in the listener's data UDA and each fixed UDA, and the reply carries its id in returnvalue.
 */
public class ClientListener {

    static Logger logger = Logger.getLogger(ClientListener.class.getName());

    public void handleEvent(Envelope env, SOAPContext reqCtx, SOAPContext resCtx) throws Exception {
        Element event = (Element)env.getBody().getBodyEntries().elementAt(0);
        String eventXml = DOM2Writer.nodeToString(event);
        String sourceID = new HandleEventParser(eventXml).getSourceID();
        ConfigParser config = new ConfigParser(System.getProperty("CONFIGDIRECTORY") + "/clientlisteners.xml", sourceID);
        ClientListenerHelper listener = config.getClientListenerHelper(sourceID);
        if (listener == null) throw new ListenerException("No clientlistener for the source " + sourceID);
        logger.info("handleEvent from " + sourceID + " (" + listener.getHandlerType() + ")");

        long id = startProcess(listener, eventXml);

        resCtx.setRootPart("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + Constants.NS_URI_SOAP_ENV + "\"><SOAP-ENV:Body>"
            + "<handleEventResponse xmlns=\"" + event.getNamespaceURI() + "\"><returnvalue>" + id
            + "</returnvalue></handleEventResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>", "text/xml");
    }

    long startProcess(ClientListenerHelper listener, String eventXml) throws Exception {
        // the client settings of this JVM (e.g. -Djava.naming.provider.url), with the listener's transport
        Properties props = new Properties(System.getProperties());
        props.setProperty("TWFTransportType", listener.getFlowServerType());
        WFSession session = WFObjectFactory.getWFSession();
        session.initForApplication(null, props);
        session.logIn(listener.getFlowServerName(), listener.getFlowServerUserID(), listener.getFlowServerPassword());
        try {
            // the published plan of that name, from the list of all plans
            WFObjectList plans = WFObjectFactory.getWFObjectList(session);
            plans.openList(WFObjectListImpl.LIST_ALL_PLANS);
            Object[] all = plans.getAllObjects();
            plans.closeList();
            Plan plan = null;
            for (int i = 0; i < all.length; i++) {
                Plan p = (Plan)all[i];
                if (p.getName().equals(listener.getTemplateName()) && p.getState() == Plan.PUBLISHED) plan = p;
            }
            if (plan == null) throw new ListenerException("No published plan " + listener.getTemplateName());

            Properties udas = new Properties();
            udas.setProperty(listener.getDataUdaName(), eventXml);
            FixedUdaBean[] fixed = listener.getFixedUdas();
            for (int i = 0; i < fixed.length; i++) udas.setProperty(fixed[i].getName(), fixed[i].getValue());
            ProcessInstance pi = plan.createProcessInstance();
            pi.setDataItemValues(udas);
            pi.start();
            logger.info("Started process " + pi.getId() + " of " + listener.getTemplateName());
            return pi.getId();
        } finally {
            session.logOut();
        }
    }
}
