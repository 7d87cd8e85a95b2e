/*
 * Holds the work item facts that the global-notification mail customizer is given. The constructor
 * stores each of its seven arguments unchanged, and each getter returns one of them. No method in
 * the class changes a field after the constructor.
 */
package com.belnonex.iflow.server.customize.impl;

import com.belnonex.iflow.server.customize.intf.IflowGNContextInterface;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;

/**
 * The work item context handed to the mail customizer.
 */
public class IflowGNContextImpl implements IflowGNContextInterface
{
    private ServerEnactmentContext sec;
    private String processInstanceLabel;
    private String activityLabel;
    private String serverName;
    private String responsible;
    private long activityInstanceId;
    private long processInstanceId;

    /**
     * Arguments are stored as given, with no null checks, so a null label, server name or
     * responsible reaches the customizer as null.
     */
    public IflowGNContextImpl(ServerEnactmentContext sec, String processInstanceLabel, String activityLabel,
            String serverName, String responsible, long activityInstanceId, long processInstanceId)
    {
        this.sec = sec;
        this.processInstanceLabel = processInstanceLabel;
        this.activityLabel = activityLabel;
        this.serverName = serverName;
        this.responsible = responsible;
        this.activityInstanceId = activityInstanceId;
        this.processInstanceId = processInstanceId;
    }

    public ServerEnactmentContext getEnactmentContext() { return sec; }

    public String getProcessInstanceLabel() { return processInstanceLabel; }

    public String getActivityLabel() { return activityLabel; }

    public String getServerName() { return serverName; }

    public String getResponsible() { return responsible; }

    public long getActivityInstanceId() { return activityInstanceId; }

    public long getProcessInstanceId() { return processInstanceId; }
}
