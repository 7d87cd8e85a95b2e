package com.belnonex.iflow.diradapter.dataobjects;

import java.io.Serializable;

/**
 * One attribute of a directory entry: its name and its values joined by ",".
 */
public final class AttributeData implements Serializable {

	public String Name;
	public String ValueList;

	public AttributeData() {
	}

	public AttributeData(String Name, String ValueList) {
		this.Name = Name;
		this.ValueList = ValueList;
	}
}
