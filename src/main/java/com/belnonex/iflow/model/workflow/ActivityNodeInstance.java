package com.belnonex.iflow.model.workflow;

import java.util.Date;

/**
 * An activity node instance, with the due date of its work.
 */
public interface ActivityNodeInstance extends NodeInstance
{
    public Date getDueDate();
}
