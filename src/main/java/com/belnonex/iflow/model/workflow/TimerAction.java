package com.belnonex.iflow.model.workflow;

/**
 * What a timer does when it fires: 1 send mail, 2 script, 3 escalate, 4 complete, 5 Java
 * action set. Each names the data item(s) that hold its setting.
 */
public interface TimerAction
{
    public static final int SEND_MAIL = 1;
    public static final int SCRIPT = 2;
    public static final int ESCALATE = 3;
    public static final int COMPLETE = 4;
    public static final int JAVA_ACTION_SET = 5;

    public int getType();
    public void setType(int type);
    public String getScriptAction();
    public void setScriptAction(String script);
    public String getJavaActionSet();
    public void setJavaActionSet(String setName);
    public String getEscalateActionGroupList();
    public void setEscalateActionGroupList(String list);
    public String getEscalateActionNameList();
    public void setEscalateActionNameList(String list);
    /** The data items that hold the mail's sender, recipients (cc, bcc), subject and body. */
    public String getSendMailActionFrom();
    public void setSendMailActionFrom(String dataItem);
    public String getSendMailActionTo();
    public void setSendMailActionTo(String dataItem);
    public String getSendMailActionCc();
    public void setSendMailActionCc(String dataItem);
    public String getSendMailActionBcc();
    public void setSendMailActionBcc(String dataItem);
    public String getSendMailActionSubject();
    public void setSendMailActionSubject(String dataItem);
    public String getSendMailActionBody();
    public void setSendMailActionBody(String dataItem);
}
