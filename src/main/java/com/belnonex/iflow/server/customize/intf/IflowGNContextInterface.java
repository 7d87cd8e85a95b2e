package com.belnonex.iflow.server.customize.intf;

import com.belnonex.iflow.server.intf.ServerEnactmentContext;

/**
 * What a mail customizer knows of the work item: its enactment context (data of the instance)
 * and the labels and ids of its instance and activity.
 */
public interface IflowGNContextInterface
{
    public ServerEnactmentContext getEnactmentContext();

    public String getProcessInstanceLabel();

    public String getActivityLabel();

    public String getServerName();

    public String getResponsible();

    public long getActivityInstanceId();

    public long getProcessInstanceId();
}
