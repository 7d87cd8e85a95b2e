/*
 * Serves script calls on the server. The instance calls look up the process instance by its id
 * string through the life-cycle controller and wrap it in a new enactment context and LegacyIEC on
 * every call, which then does the work. The plan calls look up the process definition by its int
 * id and change it under an internal context. The order is: startProcessDefinition opens the
 * definition with edit and sets its header fields; the add methods append activities, arrows and
 * data set elements; endProcessDefinition closes it. Each plan call returns true on success and
 * throws on failure. The only false result comes from sendEmail when there is no email adapter.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFScriptExtension;

import java.rmi.RemoteException;

/**
 * The script extension the JS extension class (JSExtensionInterface) forwards to once a script
 * has called initForRmi(NAME): the instance calls go to the process instance of the id given,
 * through its enactment context (on the activity given, else none); the plan calls edit the
 * process definition of the id given, from startProcessDefinition to endProcessDefinition.
 */
public class TWFScriptExtensionImpl implements TWFScriptExtension
{
    public static final String NAME = "TWFScriptExtension";

    /**
     * Not serialized. It supplies lc for element lookup, au for the internal context and gna for
     * the email adapter.
     */
    private transient ServerEnvServices svcs;
    private DebugLog dLog = new DebugLog("TWFScriptExtensionImpl");

    public TWFScriptExtensionImpl(ServerEnvServices svcs)
    {
        this.svcs = svcs;
    }

    /**
     * Both ids are trimmed and parsed as longs, so " 17 " gives instance 17. A null activityId
     * gives -1, so the context has no current activity.
     */
    private LegacyIEC iec(String procId, String activityId) throws ServerOperationFailed
    {
        try {
            BaseProcessInstanceIntf pi = (BaseProcessInstanceIntf) svcs.lc.getTWFElement(
                    TWFElementTypeEnum.ProcessInstanceElement, Long.parseLong(procId.trim()), null);
            return new LegacyIEC(new ServerEnactmentContextImpl(pi, activityId == null ? -1 : Long.parseLong(activityId.trim())));
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10409, procId);
            dLog.prn(0, "iec: " + sof + " " + e);
            throw sof;
        }
    }

    private LegacyIEC iec(String procId) throws ServerOperationFailed
    {
        return iec(procId, null);
    }

    /**
     * Fetched again on every call rather than kept in a field. Each plan step calls it once per
     * server call.
     */
    private String context()
    {
        return svcs.au.getServerInternalContext("iflowScriptExtension");
    }

    /**
     * The int id is widened to the long the life-cycle controller takes.
     */
    private TWFProcessDefinition procDef(int procDefId) throws ServerOperationFailed
    {
        return (TWFProcessDefinition) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, procDefId, null);
    }

    /**
     * Replaces the header fields of the definition's current details and writes them back whole.
     * Fields not listed here keep their current values.
     */
    public boolean startProcessDefinition(int procDefId, int processTypeId, String label, String initScript, String commitScript,
            String processOwnerScript, String owner, String title, String description, String processOwnerRole,
            String templateIdentifier, String formPath) throws ServerOperationFailed
    {
        TWFProcessDefinition pd = procDef(procDefId);
        try {
            // Must come before the details are read and modified; this opens the edit that
            // endProcessDefinition closes.
            pd.edit(context());
            ProcessDefinitionStruct pds = pd.getAllDetails(context());
            pds.processTypeId = processTypeId;
            pds.label = label;
            pds.initScript = initScript;
            pds.commitScript = commitScript;
            pds.processOwnerScript = processOwnerScript;
            pds.owner = owner;
            pds.title = title;
            pds.description = description;
            pds.processOwnerRole = processOwnerRole;
            pds.templateIdentifier = templateIdentifier;
            // The path is stored as bytes in the platform default charset. A null path becomes an
            // empty array, not null.
            pds.formPath = formPath == null ? new byte[0] : formPath.getBytes();
            pd.modifyProcessDefinition(pds, context());
            return true;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10462, e);
        }
    }

    /**
     * Builds a complete activity struct from the arguments. Everything a script cannot pass gets
     * an empty string or an empty array, never null.
     */
    public boolean addActivityDefinition(int procDefId, int activityDefinitionId, int activityTypeId, String label,
            int subProcessDefinitionId, String role, String roleScript, String bodyScript, String epilogueScript,
            String workAssignmentScript, int x, int y, String formPath, String privateData, String description)
            throws ServerOperationFailed
    {
        ActivityDefinitionStruct a = new ActivityDefinitionStruct();
        a.activityDefinitionId = activityDefinitionId;
        a.processDefinitionId = procDefId;
        a.activityTypeId = activityTypeId;
        a.label = label;
        a.subProcessDefinitionId = subProcessDefinitionId;
        a.subProcessDefinitionName = a.subProcessDefinitionURI = a.customNodeType = "";
        a.role = role;
        a.roleScript = roleScript;
        a.bodyScript = bodyScript;
        a.epilogueScript = epilogueScript;
        a.workAssignmentScript = workAssignmentScript;
        a.roleJavaActionSet = a.bodyJavaActionSet = a.epilogueJavaActionSet = a.workAssignmentJavaActionSet = "";
        // The cast keeps only the low 16 bits, so a coordinate outside -32768..32767 wraps; for
        // example, 40000 becomes -25536.
        a.posX = (short) x;
        a.posY = (short) y;
        a.graphicDescription = new byte[0];
        a.formPath = formPath == null ? new byte[0] : formPath.getBytes();
        a.privateData = privateData == null ? new byte[0] : privateData.getBytes();
        a.description = description;
        // The new activity starts with no timers and no triggers.
        a.timerDefinitions = new ActivityTimerDefinitionStruct[0];
        a.triggerDefinitions = new TriggerDefinitionStruct[0];
        try {
            procDef(procDefId).addActivityDefinition(a, context());
            return true;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10462, e);
        }
    }

    /**
     * Builds the arrow between the two activity ids given. The ids are passed through as they are,
     * with no check here that those activities were added.
     */
    public boolean addArrowDefinition(int procDefId, int arrowDefinitionId, int arrowTypeId, String label, String viewerScript,
            String serverScript, String timerScript, String description, int srcActivityDefinitionId,
            int targetActivityDefinitionId, String event, int x1, int y1, int x2, int y2) throws ServerOperationFailed
    {
        ArrowDefinitionStruct a = new ArrowDefinitionStruct();
        a.arrowDefinitionId = arrowDefinitionId;
        a.arrowTypeId = arrowTypeId;
        a.processDefinitionId = procDefId;
        a.label = label;
        a.viewerScript = viewerScript;
        a.serverScript = serverScript;
        // The timerScript argument is stored as the arrow's timer spec.
        a.timerSpec = timerScript;
        a.description = description;
        a.srcActivityDefinitionId = srcActivityDefinitionId;
        a.targetActivityDefinitionId = targetActivityDefinitionId;
        a.event = event;
        // Like the activity position, each end point is cut to a short and wraps outside the short
        // range.
        a.posX1 = (short) x1;
        a.posY1 = (short) y1;
        a.posX2 = (short) x2;
        a.posY2 = (short) y2;
        a.graphicDescription = new byte[0];
        try {
            procDef(procDefId).addArrowDefinition(a, context());
            return true;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10462, e);
        }
    }

    /**
     * Appends one element to ds by copying the old array into one a slot longer. ds itself is
     * changed and returned. With two elements, the new array has three and the new element sits at
     * index 2. A null elements array is treated as empty.
     */
    private static DataSetDefinitionStruct withElement(DataSetDefinitionStruct ds, String name, int type)
    {
        DataSetDefinitionElementStruct e = new DataSetDefinitionElementStruct();
        e.name = name;
        e.type = type;
        // Value, cube names and aggregates start empty rather than null.
        e.value = e.cubeNames = e.aggregates = "";
        DataSetDefinitionElementStruct[] old = ds.elements == null ? new DataSetDefinitionElementStruct[0] : ds.elements;
        ds.elements = new DataSetDefinitionElementStruct[old.length + 1];
        System.arraycopy(old, 0, ds.elements, 0, old.length);
        ds.elements[old.length] = e;
        return ds;
    }

    public boolean addProcessDataSet(int procDefId, String name, int type) throws ServerOperationFailed
    {
        try {
            TWFProcessDefinition pd = procDef(procDefId);
            // Read, append and write back. The process data set is replaced by its current content
            // plus the one new element.
            pd.setProcessDataSetDefinition(withElement(pd.getProcessDataSetDefinition(context()), name, type), context());
            return true;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10462, e);
        }
    }

    public boolean addActivityDataSet(int procDefId, int activityDefinitionId, String name, int type) throws ServerOperationFailed
    {
        try {
            // A fresh set is built for each call, holding only the new element and carrying the
            // activity's id as its definition id.
            DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
            ds.definitionId = activityDefinitionId;
            procDef(procDefId).addActivityDataSetDefinition(withElement(ds, name, type), activityDefinitionId, context());
            return true;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10462, e);
        }
    }

    public boolean endProcessDefinition(int procDefId) throws ServerOperationFailed
    {
        try {
            // Closes the edit that startProcessDefinition opened.
            procDef(procDefId).endProcessDefinition(context());
            return true;
        } catch (ServerOperationFailed sof) {
            throw sof;
        } catch (Exception e) {
            throw new ServerOperationFailed(10462, e);
        }
    }

    /**
     * Every instance call below repeats the lookup and builds its own context. This class keeps
     * none between calls, and a bad id fails as described at iec.
     */
    public String getOwners(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getOwners(); }
    public boolean setOwners(String procId, String users) throws RemoteException, ServerOperationFailed { return iec(procId).setOwners(users); }
    public String getInitiator(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getInitiator(); }
    public String getMembers(String procId, String roleName) throws RemoteException, ServerOperationFailed { return iec(procId).getMembers(roleName); }
    /**
     * Calls that take an activityId build the context on that activity, so the change applies to
     * it rather than to the process as a whole.
     */
    public boolean setActivityAssignees(String procId, String activityId, String assignees) throws RemoteException, ServerOperationFailed { return iec(procId, activityId).setActivityAssignees(assignees); }
    /**
     * The activity id is used twice: it sets the context's current activity and is also passed to
     * the lookup itself.
     */
    public String getActivityAssignees(String procId, String activityId) throws RemoteException, ServerOperationFailed { return iec(procId, activityId).getActivityAssignees(activityId); }
    public boolean setProcessAttribute(String procId, String name, String type, String value) throws RemoteException, ServerOperationFailed { return iec(procId).setProcessAttribute(name, type, value); }
    /**
     * Sends a plain-text mail without looking up any process.
     */
    public boolean sendEmail(String to, String from, String cc, String bcc, String subject, String body) throws ServerOperationFailed
    {
        EmailMessage msg = new EmailMessage();
        msg.from = from;
        // Each of to, cc and bcc becomes a one-element list. A null argument gives a list holding
        // null.
        msg.tolist = new String[] { to };
        msg.cclist = new String[] { cc };
        msg.bcclist = new String[] { bcc };
        msg.subject = subject;
        msg.message = body;
        msg.mimeType = "text/plain";
        try {
            // With no email adapter, nothing is sent and the result is false instead of an error.
            if (svcs.gna.emailAdapter == null)
                return false;
            svcs.gna.emailAdapter.sendEmail(msg);
            return true;
        } catch (Exception e) {
            // Any failure while sending, including a runtime one, is reported as 19613.
            throw new ServerOperationFailed(19613, e);
        }
    }
    public String getProcessAttribute(String procId, String name) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessAttribute(name); }
    public int getProcessPriority(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessPriority(); }
    public boolean setProcessPriority(String procId, int priority) throws RemoteException, ServerOperationFailed { return iec(procId).setProcessPriority(priority); }
    /**
     * Built without an activity, and null is passed as the activity, unlike getActivityActor
     * below, which passes the id both ways.
     */
    public String getActor(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getActivityActor(null); }
    public String getActivityName(String procId, String activityId) throws RemoteException, ServerOperationFailed { return iec(procId, activityId).getCurrentActivityName(); }
    public String getProcessTitle(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessTitle(); }
    public boolean setProcessTitle(String procId, String title) throws RemoteException, ServerOperationFailed { return iec(procId).setProcessTitle(title); }
    public String getProcessName(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessName(); }
    public boolean setProcessName(String procId, String label) throws RemoteException, ServerOperationFailed { return iec(procId).setProcessName(label); }
    public boolean deleteAttachment(String procId, String attachmentName) throws RemoteException, ServerOperationFailed { return iec(procId).deleteAttachment(attachmentName); }
    public String getProcessOwners(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessOwners(); }
    public String getProcessInitiator(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessInitiator(); }
    public String getProcessDescription(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessDescription(); }
    public boolean setProcessDescription(String procId, String description) throws RemoteException, ServerOperationFailed { return iec(procId).setProcessDescription(description); }
    public boolean addAttachment(String procId, String attachmentName, String attachmentPath) throws RemoteException, ServerOperationFailed { return iec(procId).addAttachment(attachmentName, attachmentPath); }
    public String getGroupMembers(String procId, String groupName) throws RemoteException, ServerOperationFailed { return iec(procId).getGroupMembers(groupName); }
    public String getActivityActor(String procId, String activityId) throws RemoteException, ServerOperationFailed { return iec(procId, activityId).getActivityActor(activityId); }
    public boolean setProcessOwners(String procId, String users) throws RemoteException, ServerOperationFailed { return iec(procId).setProcessOwners(users); }
    /**
     * The choices come from the activity set as current in the context, so activityId must name an
     * activity of that instance.
     */
    public String[] getChoices(String procId, String activityId) throws RemoteException, ServerOperationFailed { return iec(procId, activityId).getChoices(); }
    public String getAttachment(String procId, String attachmentName) throws RemoteException, ServerOperationFailed { return iec(procId).getAttachment(attachmentName); }
    public String[] getAllAttachmentNames(String procId) throws RemoteException, ServerOperationFailed { return iec(procId).getAllAttachmentNames(); }
    public int getProcessAttributeType(String procId, String udaName) throws RemoteException, ServerOperationFailed { return iec(procId).getProcessAttributeType(udaName); }
}
