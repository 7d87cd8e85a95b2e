/*
 * Stand-in for the Blaze Advisor rule server configuration (the commercial engine can't be had
 * here). It reads a plain XML server file:
 *
 *   <RuleServer class="<server class, a NdStatelessServer with a (NdServerConfig) constructor>">
 *     <Service name="<service>" script="<JavaScript file, relative to this file>"/> ...
 *   </RuleServer>
 *
 * A service's entry points are the functions of its script (see NdStatelessServer).
 * config/rules/discount.server is a sample.
 */
package com.blazesoft.server.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NdServerConfig {

	private final String serverClassName;
	private final Map<String, File> serviceScripts = new LinkedHashMap<String, File>();

	public NdServerConfig(String configFile) throws Exception {
		File file = new File(configFile);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
		if (!root.getTagName().equals("RuleServer") || root.getAttribute("class").length() == 0)
			throw new IllegalArgumentException(configFile + " is not a rule server file");
		serverClassName = root.getAttribute("class");
		NodeList services = root.getElementsByTagName("Service");
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			serviceScripts.put(service.getAttribute("name"),
					new File(file.getAbsoluteFile().getParentFile(), service.getAttribute("script")));
		}
	}

	public String getServerClassName() {
		return serverClassName;
	}

	public Map<String, File> getServiceScripts() {
		return serviceScripts;
	}
}
