package com.belnonex.iflow.model.workflow;

/**
 * One mapping of a sub-process node: a parent data item, the child's data item and the
 * direction (1 into the sub-process, 2 back, 3 both).
 */
public class DataItemMappingElement
{
    private String parentDataItemName;
    private String childDataItemName;
    private int direction;

    public DataItemMappingElement(String parentDataItemName, String childDataItemName, int direction)
    {
        this.parentDataItemName = parentDataItemName;
        this.childDataItemName = childDataItemName;
        this.direction = direction;
    }

    public String getParentDataItemName() { return parentDataItemName; }

    public String getChildDataItemName() { return childDataItemName; }

    public int getDirection() { return direction; }
}
