package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * Timer task: send a mail whose addresses, subject and body are held in data items.
 */
public class SendMailTimerTaskSpec implements Serializable
{
    public String mailFromField;
    public String mailToField;
    public String ccToField;
    public String bccToField;
    public String mailSubjectField;
    public String mailBodyField;
}
