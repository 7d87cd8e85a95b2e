/*
 * Stand-in for JACOB's com.jacob.com.Variant (the COM VARIANT wrapper of the JACOB library, whose
 * native part does not load here). It only holds the Java value it is built with; see
 * com.jacob.activeX.ActiveXComponent.
 */
package com.jacob.com;

public class Variant {

	private Object value;

	public Variant(String value) {
		this.value = value;
	}

	public Variant(int value) {
		this.value = Integer.valueOf(value);
	}

	public Variant(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public Object toJavaObject() {
		return value;
	}
}
