package com.belnonex.iflow.model.workflow;

/**
 * A voting activity node: its work items vote on the outgoing arrows.
 */
public interface VotingActivityNode extends ActivityNode
{
}
