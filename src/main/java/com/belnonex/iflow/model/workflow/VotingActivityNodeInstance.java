package com.belnonex.iflow.model.workflow;

/**
 * A voting activity node instance.
 */
public interface VotingActivityNodeInstance extends ActivityNodeInstance
{
}
