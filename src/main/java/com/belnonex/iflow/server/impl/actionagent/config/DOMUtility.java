package com.belnonex.iflow.server.impl.actionagent.config;

import com.belnonex.iflow.common.DOMUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a service answer: lookups are made inside the first element named by base, e.g. the
 * &lt;UDA name=".." type=".."&gt;value&lt;/UDA&gt; entries under _exchangeServiceOutput.
 */
public class DOMUtility {

	private Element base;

	public DOMUtility(String xml, String base) throws Exception {
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = dfactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (base == null || root.getTagName().equals(base)) {
			this.base = root;
		} else {
			this.base = (Element) root.getElementsByTagName(base).item(0);
		}
	}

	/** The element tag whose name attribute is name, or null. */
	private Element getElementByName(String tag, String name) {
		if (base == null) return null;
		NodeList nl = base.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (name.equals(e.getAttribute("name"))) return e;
		}
		return null;
	}

	public String getValueByName(String tag, String name) {
		Element e = getElementByName(tag, name);
		return e == null ? null : DOMUtils.textValueOf(e, false);
	}

	public String getTypeByName(String tag, String name) {
		Element e = getElementByName(tag, name);
		return (e == null || !e.hasAttribute("type")) ? null : e.getAttribute("type");
	}

	/** The text (CDATA included) of the base element itself or of the first element below it so named. */
	public String getCdataByName(String elementName) {
		if (base == null) return null;
		if (base.getTagName().equals(elementName)) return DOMUtils.textValueOf(base, false);
		Element e = (Element) base.getElementsByTagName(elementName).item(0);
		return e == null ? null : DOMUtils.textValueOf(e, false);
	}
}
