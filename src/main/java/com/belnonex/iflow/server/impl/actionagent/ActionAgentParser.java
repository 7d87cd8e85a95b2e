/*
 * Loads every action agent definition from agents/agentsConfig.xml under the server root
 * directory. getAllActionAgents builds the path, parses the file into a DOM with external entities
 * switched off, and passes the root element to convertFromXML. That method requires an
 * ActionAgentList root and turns each ActionAgent child into an ActionAgent by mapping its child
 * elements to setters. Any failure on the way ends up as ServerOperationFailed code 19701, and the
 * file stream is closed in every case.
 */
package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActionAgentParser {
	private DebugLog dLog = new DebugLog("ActionAgentParser");
	
	public ActionAgent[] getAllActionAgents() throws Exception {
		if(DebugLog.TRACE_INF){
			dLog.prn("getAllActionAgents( " + SystemEnvironment.vTWFServerRoot + ") ");
		}

		// get the agent config file
		StringBuffer configFile = new StringBuffer();
		// With a root of "/srv/iflow" the result is "/srv/iflow/agents/agentsConfig.xml"; a root
		// already ending in the separator does not get a second one.
		configFile.append(SystemEnvironment.vTWFServerRoot);
		if(!SystemEnvironment.vTWFServerRoot.endsWith(File.separator)){
			configFile.append(File.separator);
		}
		configFile.append("agents");
		configFile.append(File.separator);
		configFile.append("agentsConfig.xml");
		if(DebugLog.TRACE_INF){
			dLog.prn("agent config file : " + configFile.toString());
		}

		InputStream in = null;
		try {
			// set a stream for input xml
			in = new FileInputStream( new File(configFile.toString()) );

			// parse XML
			DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
			dfactory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities
			dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder bldr = dfactory.newDocumentBuilder();
			Document doc = bldr.parse( new InputSource(in) );
			Element root = doc.getDocumentElement() ;

			// convert XML to Agent Array
			return convertFromXML(root);

		} catch (Exception e) {
			// A missing file, malformed XML, a wrong tag or a non-numeric interval all end here
			// and are wrapped with their cause.
			ServerOperationFailed sof = new ServerOperationFailed(19701, e);
			dLog.prn(0, sof.getMessage());
			throw sof;
		} finally {
			if(in != null){
				try { in.close(); } catch (Exception ignore) {}
			}
		}
	}

	private ActionAgent[] convertFromXML(Element root) throws Exception
	{
		Hashtable agentHash = new Hashtable();
		// The root tag is matched ignoring case, while the agent and property tags below are
		// matched exactly.
		if(!root.getTagName().toString().equalsIgnoreCase("ActionAgentList")){
			throw new Exception("'ActionAgentList' root tag is missing in the XML");
		}
		Enumeration childElements = getChildElements(root);

		while(childElements.hasMoreElements()){
			// A fresh agent per element keeps the constructor's default intervals for entries that
			// omit them.
			ActionAgent agent = new ActionAgent();
			Element e = (Element)childElements.nextElement();

			if(e != null && e.getTagName().toString().equals("ActionAgent")){

				Enumeration en = getChildElements(e);
				while(en.hasMoreElements()){
					Element ee = (Element)en.nextElement();
					String tagName = ee.getTagName().toString();
					String tagValue = DOMUtils.textValueOf(ee, true);

					if(tagName.equals("Name")){
						agent.setName(tagValue);
					}
					else if(tagName.equals("Description")){
						agent.setDescription(tagValue);
					}
					else if(tagName.equals("RetryInterval")){
						// A non-numeric value such as "ten" throws NumberFormatException and fails
						// the whole file, not just this agent.
						agent.setRetryInterval(new Long(tagValue).longValue());
					}
					else if(tagName.equals("EscalationInterval")){
						agent.setEscalationInterval(new Long(tagValue).longValue());
					}
					else if(tagName.equals("ClassName")){
						agent.setClassName(tagValue);
					}
					else if(tagName.equals("ClassPath")){
						agent.setClassPath(tagValue);
					}
					else if(tagName.equals("ConfigFile")){
						agent.setConfigFile(tagValue);
					}
				}
			}
			else{
				// Any element child of the root other than ActionAgent rejects the whole list.
				throw new Exception("'ActionAgent' element tag is missing in the XML");
			}

			// Agents are keyed by Name: a repeated name replaces the earlier entry, and an entry
			// without Name gives a null key, which Hashtable rejects with an exception.
			agentHash.put(agent.getName(), agent);
		}

		// Array order follows the Hashtable's key enumeration, not the order in the file.
		ActionAgent[] agentArray = new ActionAgent[agentHash.size()];
		Enumeration e = agentHash.keys();
		int i = 0;
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();
			agentArray[i] = (ActionAgent)agentHash.get(key);
			i++;
		}
		return agentArray;
	}

	/**
	 * Only element nodes are kept, so whitespace text and comments between tags never reach the
	 * tag-name checks.
	 */
	private Enumeration getChildElements(Element from)
	{
		Vector list = new Vector();
		NodeList childNdList =  from.getChildNodes();
		for (int i = 0; i < childNdList.getLength(); i++) {
			Node n = childNdList.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element)n);
			}
		}
		return list.elements();
	}

}
