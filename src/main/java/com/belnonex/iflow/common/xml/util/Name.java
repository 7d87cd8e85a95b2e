/*
 * Immutable wrapper for an element name, built only through create; toString returns the raw name.
 */
package com.belnonex.iflow.common.xml.util;

/**
 * The name of an XML element.
 */
public class Name {
	private final String name;

	private Name(String name) {
		this.name = name;
	}

	public static Name create(String name) {
		return new Name(name);
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
