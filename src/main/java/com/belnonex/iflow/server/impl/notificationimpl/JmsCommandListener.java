/*
 * Listens on a JMS topic for XML commands and answers each one on the message's reply destination.
 * The constructor looks up the connection factory and command topic through JNDI, subscribes this
 * listener and starts the connection. onMessage parses the command, builds the iFlowJMSReply
 * document and sends it with a producer bound to no destination. addMyWorkItems logs the user in,
 * reads the work items through an element iterator in pages and logs out again. A failure while
 * handling a command replaces any partial results with one error element.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.Authenticator;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.server.intf.UserAgent;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The server's JMS command interface: takes the iFlowJMSCommand text messages of the topic
 * vJmsCommandTopic (JNDI and factory as JmsPublisher's) and answers each on its JMSReplyTo with
 * an iFlowJMSReply. Command 5 with the scope getMyWorkitems logs the user in (name, password)
 * through the server's authenticator and answers the user's open work items, as list 7 reads
 * them: one workItem (workItemId, processId, label, state) each. A refused log-in, another
 * command or scope answers an error element (code, text).
 */
public class JmsCommandListener implements MessageListener {

    /**
     * COLUMNS and TAGS are paired by index: each iterator column value is written under the tag at
     * the same position, so both arrays must keep the same length and order.
     */
    private static final String[] COLUMNS = { "workItemId", "processInstanceId", "workItemLabel", "workItemState" };
    private static final String[] TAGS = { "workItemId", "processId", "label", "state" };
    private ServerEnvServices svcs;
    private TopicSession session;
    private MessageProducer replier;
    private DebugLog dLog = new DebugLog("JmsCommandListener");

    public JmsCommandListener(ServerEnvServices svcs) throws ServerOperationFailed {
        this.svcs = svcs;
        TopicConnection connect = null;
        try {
            Context intCtx = new InitialContext(SystemEnvironment.vJmsProperties);
            TopicConnectionFactory factory = (TopicConnectionFactory) intCtx.lookup(SystemEnvironment.vJmsFactory);
            Topic topic = (Topic) intCtx.lookup(SystemEnvironment.vJmsCommandTopic);
            connect = factory.createTopicConnection();
            // Commands are taken and answered on the session's own delivery thread.
            session = connect.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The producer has no fixed destination, so each reply can go to whatever JMSReplyTo
            // its command names.
            replier = session.createProducer(null);
            session.createSubscriber(topic).setMessageListener(this);
            connect.start();
        } catch (Exception ex) {
            // On any setup failure the partly built connection is closed, ignoring close errors,
            // and the cause is rethrown as ServerOperationFailed 11004.
            if (connect != null) {
                try { connect.close(); } catch (Exception closeEx) { }
            }
            ServerOperationFailed sof = new ServerOperationFailed(11004, ex);
            dLog.prn(0, "JmsCommandListener: " + sof.getMessage());
            throw sof;
        }
    }

    public void onMessage(Message msg) {
        try {
            Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) reply.appendChild(reply.createElement("iFlowJMSReply"));
            try {
                DocumentBuilderFactory cmdFactory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities and external DTD loading are turned off
                // on the parser used for the command text.
                cmdFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                cmdFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                cmdFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Element cmd = cmdFactory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(((TextMessage) msg).getText()))).getDocumentElement();
                // cmdId is copied before the command is checked, and the catch below removes only
                // child nodes, so an error reply carries it too. A missing attribute copies as an
                // empty string.
                root.setAttribute("cmdId", cmd.getAttribute("cmdId"));
                // Only cmdId "5" with a getMyWorkitems element somewhere inside is served; for
                // example, cmdId "6" answers an error with code 11009.
                if (!"5".equals(cmd.getAttribute("cmdId")) || cmd.getElementsByTagName("getMyWorkitems").getLength() == 0)
                    throw new ServerOperationFailed(11009, "unknown command " + cmd.getAttribute("cmdId"));
                addMyWorkItems(root, text(cmd, "name"), text(cmd, "password"));
            } catch (Exception e) {
                // A message that is not a TextMessage fails the cast above and also ends here as
                // error 11009.
                ServerOperationFailed sof = e instanceof ServerOperationFailed ? (ServerOperationFailed) e : new ServerOperationFailed(11009, e);
                dLog.prn(1, "onMessage: " + sof.getMessage());
                // Work item elements added before a failure are removed, so the reply holds only
                // the error element.
                while (root.hasChildNodes())
                    root.removeChild(root.getFirstChild());
                add(root, "error", sof.getMessage()).setAttribute("code", "" + sof.getErrorCode());
            }
            StringWriter text = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(text));
            // Any failure while building or sending the reply is only logged by the outer catch,
            // and the command then gets no answer.
            replier.send(msg.getJMSReplyTo(), session.createTextMessage(text.toString()));
        } catch (Exception ex) {
            dLog.prn(0, "onMessage: no reply: " + ex);
        }
    }

    /** The open work items of the user logged in, as the client's list 7 (my work items) reads them. */
    private void addMyWorkItems(Element root, String name, String password) throws Exception {
        // A refused login throws before the try, so logout runs only for a user that actually
        // logged in.
        UserAgent ua = svcs.au.login(name, password, Authenticator.USER);
        try {
            int myWorkItems = WFObjectListImpl.LIST_MY_WORK_ITEMS;
            TWFElementIterator it = ua.createElementIterator(WFObjectListImpl.objects(myWorkItems),
                    WFObjectListImpl.criteria(myWorkItems, ua.getUserName(), new Vector()), COLUMNS,
                    new OrderByStruct[] { new OrderByStruct(COLUMNS[0], true) });
            // Rows are fetched 100 at a time until a page comes back empty; they are ordered on
            // the workItemId column.
            for (IteratorElement[] rows; (rows = it.getNextN(100)).length > 0;)
                for (IteratorElement row : rows) {
                    Element wi = add(root, "workItem", null);
                    for (int i = 0; i < TAGS.length; i++)
                        add(wi, TAGS[i], row.values[i].value);
                }
            ua.closeElementIterator(it);
        } finally {
            ua.logout();
        }
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        // Only the first element with that tag anywhere under the command counts. A missing tag
        // gives null, which is passed on as it is.
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    private static Element add(Element parent, String tag, String text) {
        // Null text leaves the element empty instead of adding a text node.
        Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
        if (text != null)
            e.setTextContent(text);
        return e;
    }
}
