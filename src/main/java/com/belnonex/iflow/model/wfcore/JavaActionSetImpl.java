/*
 * Converts Java action sets between the client's JavaActionSet interface and the server's
 * javaaction.JavaActionSet record, whose XML is the form that plans and nodes store. toXML reads
 * any implementation through its getters, field by field. fromXML builds a JavaActionSetImpl with
 * JavaActionImpl entries from parsed XML. Both copy the same thirteen action fields. PlanImpl
 * calls them for the init, commit, role, prologue and epilogue sets.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;

/**
 * A Java action set; it travels to the server as the XML of the server's private data
 * JavaActionSet (set name and description and, per action, descriptions, class path, class,
 * factory class, method, argument and result data items, bean and bean method, abort on error).
 */
public class JavaActionSetImpl implements JavaActionSet
{
    String actionSetName;
    String actionSetDescription;
    /**
     * Starts empty, so getActionCount is 0 for a new set.
     */
    JavaAction[] actions = new JavaAction[0];

    public JavaAction[] createJavaActions(int count)
    {
        // The new actions are only returned, not attached; the caller fills them and passes them
        // to setJavaActions. Example: count 3 gives three blank JavaActionImpl objects.
        JavaAction[] list = new JavaAction[count];
        for (int i = 0; i < count; i++)
            list[i] = new JavaActionImpl();
        return list;
    }

    /**
     * Returns the held array itself, so changing its elements changes the set.
     */
    public JavaAction[] getJavaActions() { return actions; }

    /**
     * Null is stored as an empty array, so getActionCount and toXML never meet a null array from
     * this class.
     */
    public void setJavaActions(JavaAction[] actions) { this.actions = actions == null ? new JavaAction[0] : actions; }

    public int getActionCount() { return actions.length; }

    public String getActionSetName() { return actionSetName; }

    public void setActionSetName(String name) { actionSetName = name; }

    public String getActionSetDescription() { return actionSetDescription; }

    public void setActionSetDescription(String desc) { actionSetDescription = desc; }

    /**
     * The set in the server's XML form, as a timer's Java action set is handed over: in the
     * data item that the timer action names.
     */
    public String toString()
    {
        try {
            // toString cannot throw a checked exception, so a conversion failure surfaces as an
            // IllegalStateException that carries the PrivateDataException.
            return toXML(this);
        } catch (PrivateDataException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's XML form of a set; null for no set. */
    static String toXML(JavaActionSet set) throws PrivateDataException
    {
        if (set == null)
            return null;
        com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet pd =
            new com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet();
        pd.actionSetName = set.getActionSetName();
        pd.actionSetDescription = set.getActionSetDescription();
        // Each client action becomes a new server action at the same index, so the order of
        // actions is kept.
        JavaAction[] src = set.getJavaActions();
        pd.javaActions = new com.belnonex.iflow.common.server.privatedata.javaaction.JavaAction[src.length];
        for (int i = 0; i < src.length; i++) {
            com.belnonex.iflow.common.server.privatedata.javaaction.JavaAction a =
                new com.belnonex.iflow.common.server.privatedata.javaaction.JavaAction();
            a.actionName = src[i].getActionName();
            a.classPath = src[i].getClassPath();
            a.className = src[i].getClassName();
            a.methodName = src[i].getMethodName();
            a.argumentsUDANames = src[i].getArgumentsUDANames();
            a.returnValueUDAName = src[i].getReturnValueUDAName();
            a.beanName = src[i].getBeanName();
            a.beanMethodName = src[i].getBeanMethodName();
            a.beanMethodArgumentsUDANames = src[i].getBeanMethodArgumentsUDANames();
            a.actionDescription = src[i].getActionDescription();
            a.actionTechDescription = src[i].getActionTechDescription();
            a.factoryClassName = src[i].getFactoryClassName();
            a.abortSequenceOnError = src[i].getAbortSequenceOnError();
            pd.javaActions[i] = a;
        }
        return com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet.convertToXML(pd);
    }

    /** A set read back from the server's XML; null for none. */
    static JavaActionSet fromXML(String xml) throws PrivateDataException
    {
        // An empty string means no set, the same as null.
        if (xml == null || xml.length() == 0)
            return null;
        com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet pd =
            (com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet)
            com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet.convertFromXML(xml);
        JavaActionSetImpl set = new JavaActionSetImpl();
        set.actionSetName = pd.actionSetName;
        set.actionSetDescription = pd.actionSetDescription;
        // Blank actions are made first and then filled through their setters, each field read from
        // the server action at the same index.
        set.actions = set.createJavaActions(pd.javaActions.length);
        for (int i = 0; i < pd.javaActions.length; i++) {
            JavaAction a = set.actions[i];
            a.setActionName(pd.javaActions[i].actionName);
            a.setClassPath(pd.javaActions[i].classPath);
            a.setClassName(pd.javaActions[i].className);
            a.setMethodName(pd.javaActions[i].methodName);
            a.setArgumentsUDANames(pd.javaActions[i].argumentsUDANames);
            a.setReturnValueUDAName(pd.javaActions[i].returnValueUDAName);
            a.setBeanName(pd.javaActions[i].beanName);
            a.setBeanMethodName(pd.javaActions[i].beanMethodName);
            a.setBeanMethodArgumentsUDANames(pd.javaActions[i].beanMethodArgumentsUDANames);
            a.setActionDescription(pd.javaActions[i].actionDescription);
            a.setActionTechDescription(pd.javaActions[i].actionTechDescription);
            a.setFactoryClassName(pd.javaActions[i].factoryClassName);
            a.setAbortSequenceOnError(pd.javaActions[i].abortSequenceOnError);
        }
        return set;
    }
}
