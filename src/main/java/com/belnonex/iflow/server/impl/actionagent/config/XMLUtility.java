package com.belnonex.iflow.server.impl.actionagent.config;

import com.belnonex.iflow.common.DOMUtils;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns a flat specification, &lt;Specification&gt;&lt;Key&gt;value&lt;/Key&gt;...&lt;/Specification&gt;,
 * into a map from each child element's name to its text. generateMap keeps the map for the
 * calling thread, where getXmlMap reads it back.
 */
public class XMLUtility {

	private static final ThreadLocal xmlMap = new ThreadLocal();

	public static Map generateMap(String xml) throws Exception {
		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = dfactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Map map = new Hashtable();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				map.put(((Element) n).getTagName(), DOMUtils.textValueOf((Element) n, false));
			}
		}
		xmlMap.set(map);
		return map;
	}

	public Map getXmlMap() {
		Map map = (Map) xmlMap.get();
		return map == null ? new Hashtable() : map;
	}
}
