package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;

/**
 * A Java action set; it travels to the server as the XML of the server's private data
 * JavaActionSet (set name and, per action, class path, class, method, argument and result
 * data items, bean and bean method).
 */
public class JavaActionSetImpl implements JavaActionSet
{
    String actionSetName;
    String actionSetDescription;
    JavaAction[] actions = new JavaAction[0];

    public JavaAction[] createJavaActions(int count)
    {
        JavaAction[] list = new JavaAction[count];
        for (int i = 0; i < count; i++)
            list[i] = new JavaActionImpl();
        return list;
    }

    public JavaAction[] getJavaActions() { return actions; }

    public void setJavaActions(JavaAction[] actions) { this.actions = actions == null ? new JavaAction[0] : actions; }

    public int getActionCount() { return actions.length; }

    public String getActionSetName() { return actionSetName; }

    public void setActionSetName(String name) { actionSetName = name; }

    public String getActionSetDescription() { return actionSetDescription; }

    public void setActionSetDescription(String desc) { actionSetDescription = desc; }

    /** The server's XML form of a set; null for no set. */
    static String toXML(JavaActionSet set) throws PrivateDataException
    {
        if (set == null)
            return null;
        com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet pd =
            new com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet();
        pd.actionSetName = set.getActionSetName();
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
            pd.javaActions[i] = a;
        }
        return com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet.convertToXML(pd);
    }

    /** A set read back from the server's XML; null for none. */
    static JavaActionSet fromXML(String xml) throws PrivateDataException
    {
        if (xml == null || xml.length() == 0)
            return null;
        com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet pd =
            (com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet)
            com.belnonex.iflow.common.server.privatedata.javaaction.JavaActionSet.convertFromXML(xml);
        JavaActionSetImpl set = new JavaActionSetImpl();
        set.actionSetName = pd.actionSetName;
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
        }
        return set;
    }
}
