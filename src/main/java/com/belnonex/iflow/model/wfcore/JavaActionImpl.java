/*
 * Holds the settings of one Java action as plain mutable fields with getters and setters and no
 * checks. JavaActionSetImpl creates these through createJavaActions and fills them when reading
 * the server's XML. When writing XML it reads them back through the JavaAction getters, so each
 * field here has a counterpart in the server's action record.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.JavaAction;

/**
 * One Java action of a JavaActionSetImpl.
 */
public class JavaActionImpl implements JavaAction
{
    /**
     * Every string setting starts as null and stays null until set; toXML copies the values into
     * the server record as they are.
     */
    String actionName, actionDescription, actionTechDescription, methodName, className, factoryClassName, classPath,
        argumentsUDANames, returnValueUDAName, beanName, beanMethodName, beanMethodArgumentsUDANames;
    /**
     * False until set.
     */
    boolean abortSequenceOnError;

    public String getActionName() { return actionName; }
    public void setActionName(String s) { actionName = s; }
    public String getActionDescription() { return actionDescription; }
    public void setActionDescription(String s) { actionDescription = s; }
    public String getActionTechDescription() { return actionTechDescription; }
    public void setActionTechDescription(String s) { actionTechDescription = s; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String s) { methodName = s; }
    public String getClassName() { return className; }
    public void setClassName(String s) { className = s; }
    public String getFactoryClassName() { return factoryClassName; }
    public void setFactoryClassName(String s) { factoryClassName = s; }
    public String getClassPath() { return classPath; }
    public void setClassPath(String s) { classPath = s; }
    public String getArgumentsUDANames() { return argumentsUDANames; }
    public void setArgumentsUDANames(String s) { argumentsUDANames = s; }
    public String getReturnValueUDAName() { return returnValueUDAName; }
    public void setReturnValueUDAName(String s) { returnValueUDAName = s; }
    public String getBeanName() { return beanName; }
    public void setBeanName(String s) { beanName = s; }
    public String getBeanMethodName() { return beanMethodName; }
    public void setBeanMethodName(String s) { beanMethodName = s; }
    public String getBeanMethodArgumentsUDANames() { return beanMethodArgumentsUDANames; }
    public void setBeanMethodArgumentsUDANames(String s) { beanMethodArgumentsUDANames = s; }
    public boolean getAbortSequenceOnError() { return abortSequenceOnError; }
    public void setAbortSequenceOnError(boolean b) { abortSequenceOnError = b; }
}
