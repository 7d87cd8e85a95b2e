package com.belnonex.iflow.common.server.privatedata.javaaction;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One Java action: a class method (or an EJB bean method) with the data items that give its
 * arguments and take its return value.
 */
public class JavaAction implements Serializable
{
    public String actionName;
    public String classPath;
    public String className;
    public String methodName;
    public String argumentsUDANames;
    public String returnValueUDAName;
    public String beanName;
    public String beanMethodName;
    public String beanMethodArgumentsUDANames;
    public String actionDescription;
    public String actionTechDescription;
    public String factoryClassName;
    public boolean abortSequenceOnError;

    public String getActionName() { return actionName; }
    public String getClassPath() { return classPath; }
    public String getClassName() { return className; }
    public String getMethodName() { return methodName; }
    public String getArgumentsUDANames() { return argumentsUDANames; }
    public String getReturnValueUDAName() { return returnValueUDAName; }
    public String getBeanName() { return beanName; }
    public String getBeanMethodName() { return beanMethodName; }
    public String getBeanMethodArgumentsUDANames() { return beanMethodArgumentsUDANames; }

    /**
     * Splits an argument list: the script expressions between &lt;E&gt; and &lt;/E&gt; when
     * the list is in script mode, else the comma-separated names (empty ones kept).
     */
    public static String[] getParametersList(String list)
    {
        Vector v = new Vector();
        if (list.indexOf("<E>") != -1 && list.indexOf("</E>") != -1) {
            int from = 0;
            int s;
            while ((s = list.indexOf("<E>", from)) != -1) {
                int e = list.indexOf("</E>", s);
                if (e == -1) break;
                v.addElement(list.substring(s + 3, e));
                from = e + 4;
            }
        } else {
            StringTokenizer st = new StringTokenizer(list, ",", true);
            String last = ",";
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (t.equals(",")) {
                    if (last.equals(",")) v.addElement("");
                } else {
                    v.addElement(t);
                }
                last = t;
            }
            if (last.equals(",")) v.addElement("");
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
}
