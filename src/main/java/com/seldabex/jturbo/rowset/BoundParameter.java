package com.seldabex.jturbo.rowset;

/**
 * A parameter read from a command: its 1-based index, its java.sql.Types type (-99 when none
 * was given) and its value.
 */
public class BoundParameter {

    private int index;
    private int type;
    private Object value;

    public BoundParameter(int index, int type, Object value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
