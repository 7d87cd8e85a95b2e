package com.belnonex.iflow.model.workflow;

/**
 * The rule of a voting choice: the arrow that a choice's votes lead to.
 */
public class VotingRule
{
    private String arrowName;

    public VotingRule(String arrowName)
    {
        this.arrowName = arrowName;
    }

    public String getArrowName() { return arrowName; }
}
