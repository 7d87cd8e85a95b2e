package com.belnonex.iflow.model.workflow;

/**
 * A named sequence of Java actions run by the server at a plan, node or timer event.
 */
public interface JavaActionSet
{
    public JavaAction[] createJavaActions(int count);

    public JavaAction[] getJavaActions();

    public void setJavaActions(JavaAction[] actions);

    public int getActionCount();

    public String getActionSetName();

    public void setActionSetName(String name);

    public String getActionSetDescription();

    public void setActionSetDescription(String desc);
}
