/*
 * Parses one service configuration file into the values the agent services read. The constructor
 * parses the file with external entities turned off and requires a Service root. It then takes the
 * root's type attribute and the text of the first StatusUDA and ResultUDA elements found anywhere
 * below it. Last, it writes the first Specification element back out as XML text for a
 * ServiceSpecification. The getters only return what the constructor stored.
 */
package com.belnonex.iflow.server.impl.actionagent.config;

import com.belnonex.iflow.common.DOMUtils;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One service read from a service configuration file (see ServiceConstants): its type, the names
 * of its status and result UDAs and its specification.
 */
public class Service implements ServiceConstants, Serializable {

	private String type;
	private String statusUDA;
	private String resultUDA;
	private ServiceSpecification specification;

	public Service(String configFile) throws Exception {
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = dfactory.newDocumentBuilder().parse(new File(configFile));
		Element root = doc.getDocumentElement();
		if (!root.getTagName().equals(SERVICE_TAG)) {
			throw new Exception("'" + SERVICE_TAG + "' root tag is missing in " + configFile);
		}
		// A missing type attribute gives an empty string, as DOM getAttribute does, not null.
		type = root.getAttribute(SERVICE_TYPE_ATTRIBUTE);
		statusUDA = childText(root, STATUS_UDA_TAG);
		resultUDA = childText(root, RESULT_UDA_TAG);

		// getElementsByTagName searches all descendants, so a Specification nested deeper still
		// counts, and only the first one found is used.
		NodeList specs = root.getElementsByTagName(SPECIFICATION_TAG);
		if (specs.getLength() == 0) {
			throw new Exception("'" + SPECIFICATION_TAG + "' element is missing in " + configFile);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Leaving out the XML declaration yields a bare Specification fragment, which
		// XMLUtility.generateMap parses as its root element.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(specs.item(0)), new StreamResult(sw));
		specification = new ServiceSpecification(sw.toString());
	}

	/**
	 * Returns null when the tag is absent, so getStatusUDA and getResultUDA may be null.
	 */
	private static String childText(Element root, String tag) {
		NodeList nl = root.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : DOMUtils.textValueOf((Element) nl.item(0), true);
	}

	public String getType() {
		return type;
	}

	public String getStatusUDA() {
		return statusUDA;
	}

	public String getResultUDA() {
		return resultUDA;
	}

	public ServiceSpecification getSpecification() {
		return specification;
	}
}
