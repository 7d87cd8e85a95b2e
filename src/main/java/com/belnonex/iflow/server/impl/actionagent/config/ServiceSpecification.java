package com.belnonex.iflow.server.impl.actionagent.config;

import java.io.Serializable;

/**
 * The Specification element of a service configuration, kept as XML text; XMLUtility turns it
 * into a map of its child elements.
 */
public class ServiceSpecification implements Serializable {

	private String specXML;

	public ServiceSpecification(String specXML) {
		this.specXML = specXML;
	}

	public String getSpecXML() {
		return specXML;
	}
}
