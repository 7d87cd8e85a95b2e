package com.belnonex.iflow.utilities;

/**
 * One fixeduda of a client listener: a UDA set to the same value on every process the listener
 * starts.
 */
public class FixedUdaBean {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
