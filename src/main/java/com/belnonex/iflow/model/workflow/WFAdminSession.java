/*
 * Adds admin operations to the user session, each of which can throw ModelException: deleting and
 * publishing plans by id, reading plans from XML and saving them to XML, creating plan versions
 * and listing their history, deleting instances, reassigning work items and logging all users out.
 */
package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A session logged in with the admin role: plans (delete, publish, XML, versions), instances,
 * reassignment and users.
 */
public interface WFAdminSession extends WFSession
{
    public void deletePlan(long planId) throws ModelException;

    public void deleteProcessInstance(long procInstId) throws ModelException;

    public void publishPlan(long planId) throws ModelException;

    public Plan createPlanFromXML(String xml) throws ModelException;

    public String savePlanToXML(long planId) throws ModelException;

    /**
     * The three overloads take a plan name and comment, and then nothing, a Plan, or a version
     * string named versionFrom.
     */
    public Plan createPlanVersion(String planName, String comment) throws ModelException;

    public Plan createPlanVersion(String planName, String comment, Plan plan) throws ModelException;

    public Plan createPlanVersion(String planName, String comment, String versionFrom) throws ModelException;

    public PlanVersionHistoryElement[] getPlanVersionHistory(String planName) throws ModelException;

    /**
     * The work item is named by both its process instance id and its work item id; changeOwner is
     * a flag handed to the implementation.
     */
    public void reassign(String assignee, String newAssignee, long procInstId, long workItemId, boolean changeOwner) throws ModelException;

    public void logoutAllUsers() throws ModelException;
}
