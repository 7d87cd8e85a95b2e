package com.belnonex.iflow.server.customize.intf;

/**
 * A site's customizer of the work item mails of global notification (the class named by
 * TWFServerGNEmailCustomizerClass): may suppress a mail and rewrite each of its fields, given
 * the work item's context and the default value.
 */
public interface GNEmailCustomizerInterface
{
    public boolean isOkToSendEmail(IflowGNContextInterface context);

    public String[] getToList(IflowGNContextInterface context, String[] toList);

    public String[] getCCList(IflowGNContextInterface context);

    public String[] getBCCList(IflowGNContextInterface context);

    public String getMessageBody(IflowGNContextInterface context, String body);

    public String getSubject(IflowGNContextInterface context, String subject);

    public String getMimeType(IflowGNContextInterface context, String mimeType);
}
