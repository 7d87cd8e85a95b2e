package com.belnonex.iflow.model.workflow;

/**
 * One Java action: a class and method (signature string such as
 * "setUDAValue(String, String, IflowEnactmentContextIntf)"), the data items passed as its
 * arguments and the one that takes its result, or an EJB bean method.
 */
public interface JavaAction
{
    public String getActionName();
    public void setActionName(String s);
    public String getActionDescription();
    public void setActionDescription(String s);
    public String getActionTechDescription();
    public void setActionTechDescription(String s);
    public String getMethodName();
    public void setMethodName(String s);
    public String getClassName();
    public void setClassName(String s);
    public String getFactoryClassName();
    public void setFactoryClassName(String s);
    public String getClassPath();
    public void setClassPath(String s);
    public String getArgumentsUDANames();
    public void setArgumentsUDANames(String s);
    public String getReturnValueUDAName();
    public void setReturnValueUDAName(String s);
    public String getBeanName();
    public void setBeanName(String s);
    public String getBeanMethodName();
    public void setBeanMethodName(String s);
    public String getBeanMethodArgumentsUDANames();
    public void setBeanMethodArgumentsUDANames(String s);
    public boolean getAbortSequenceOnError();
    public void setAbortSequenceOnError(boolean b);
}
