/*
 * Keeps a workflow plan as local objects and converts it to and from the server's
 * ProcessDefinitionStruct. fromStruct fills nodes, arrows, data items, timers, triggers and Java
 * action sets from a struct. toStruct builds a struct back, asking the session for new ids for
 * anything still marked unstored; it serves both to create a definition (createProcessDef) and to
 * commit edits. An id of -1 marks a plan not stored yet, and startEdit and commitEdit then do
 * nothing. A stored plan gets its server handle from ProcessDefinitionProxy by session and id, and
 * renew turns a read plan back into an unstored copy.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.definitionpd.ChainedProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import java.awt.Point;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plan: held locally (nodes, arrows, data items, scripts, Java action sets, timers) and, once
 * stored, backed by the server's process definition. Edits of a stored plan go to the server
 * between startEdit and commitEdit (TWFProcessDefinition.edit/commit).
 */
public class PlanImpl implements Plan
{
    WFSessionImpl session;
    /**
     * -1 until the plan is stored or read; startEdit, commitEdit and getState check it.
     */
    long id = -1;
    String name, title, desc, planIdentifier, initScript, commitScript, owner, processOwnerRole;
    int state;
    /**
     * A new plan starts at version 1.0.
     */
    int majorVersion = 1, minorVersion;
    String parentVersion, versionComment;
    /**
     * Holds NodeImpl objects in the order they were added or read; activity definitions are
     * written in this order.
     */
    Vector nodes = new Vector();
    Vector dataItems = new Vector();
    Vector timers = new Vector();
    JavaActionSet initJas, commitJas;
    /**
     * Plan-level triggers in the server's own form; node triggers live on each NodeImpl.
     */
    TriggerDefinitionStruct[] triggers = new TriggerDefinitionStruct[0];
    /**
     * The struct last read by fromStruct. toStruct starts from a clone of it, so server fields
     * this class does not hold are sent back unchanged; renew clears it.
     */
    ProcessDefinitionStruct loaded;

    public PlanImpl()
    {
    }

    /**
     * The stored plan with this id, read from the server.
     */
    public PlanImpl(long id, WFSession session) throws ModelException
    {
        // The session must be a WFSessionImpl; any other implementation fails here with a
        // ClassCastException.
        this.session = (WFSessionImpl) session;
        this.id = id;
        fromStruct(ProcessDefinitionProxy.get(this.session, id).getStruct());
    }

    /**
     * Resolves the handle through ProcessDefinitionProxy on every call, using the current id.
     */
    TWFProcessDefinition handle() throws ModelException
    {
        return ProcessDefinitionProxy.get(session, id).handle;
    }

    public void setWFSession(WFSession session) { this.session = (WFSessionImpl) session; }

    public void startEdit() throws ModelException
    {
        // An unstored plan has no server definition, so its edits stay local until
        // createProcessDef.
        if (id < 0)
            return;
        try {
            handle().edit(session.context());
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "startEdit");
        }
    }

    public void commitEdit() throws ModelException
    {
        if (id < 0)
            return;
        try {
            // The whole plan is sent as toStruct builds it; clearStruct on the proxy runs only
            // when commit returns normally.
            handle().commit(toStruct(), session.context());
            ProcessDefinitionProxy.get(session, id).clearStruct();
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "commitEdit");
        }
    }

    public void convertFromXPDL(InputStream in) throws ModelException
    {
        XPDL.read(this, in);
    }

    public void convertToXPDL(OutputStream out) throws ModelException
    {
        XPDL.write(this, out);
    }

    /**
     * Stores this plan on the server as a new draft definition and returns the stored plan.
     */
    public Plan createProcessDef() throws ModelException
    {
        // A session is needed both for new ids and to reach the server.
        if (session == null)
            throw new ModelException(WFSessionImpl.ERR_NOT_LOGGED_IN, "no session");
        // The new id is set before toStruct because toStruct writes id into the plan struct and
        // each child struct (triggers, timers, dataset, activities, arrows). On failure the old id
        // is put back, while ids that toStruct already gave nodes, arrows, timers and triggers
        // stay.
        long newId = session.newId(DbObjectTypeEnum.ProcessType);
        long oldId = id;
        id = newId;
        try {
            ProcessDefinitionStruct pds = toStruct();
            // The creation time is the client's clock in milliseconds.
            pds.creationTime = System.currentTimeMillis();
            TWFProcessDefinition pd = session.agent().createProcessDefinition(pds);
            // Registering the handle under the new id lets the PlanImpl constructor below find it.
            ProcessDefinitionProxy.put(session, newId, pd);
        } catch (ModelException e) {
            id = oldId;
            throw e;
        } catch (Exception e) {
            id = oldId;
            throw WFSessionImpl.fail(e, "createProcessDef");
        }
        // On success this object keeps the new id too, so it and the returned plan name the same
        // definition.
        return new PlanImpl(newId, session);
    }

    /**
     * A new instance whose data items start with this plan's data item values (set through
     * getDataItemRef(..).setValue).
     */
    public ProcessInstance createProcessInstance() throws ModelException
    {
        // Each data item becomes a name and a typed value; an item with no value gets its type's
        // default. Example: an INTEGER item with value null has type code 2 and is sent as "0"; a
        // DATE item gets the current time in milliseconds.
        NameValueStruct[] data = new NameValueStruct[dataItems.size()];
        for (int i = 0; i < data.length; i++) {
            DataItemRefImpl d = (DataItemRefImpl) dataItems.elementAt(i);
            int type = DataItemRefImpl.typeCode(d.type);
            data[i] = new NameValueStruct();
            data[i].name = d.name;
            data[i].ve = new ValueElement(d.value != null ? d.value : defaultValue(type), type);
        }
        try {
            // The first and third argument arrays are empty; the data items carry the start
            // values.
            return new ProcessInstanceImpl(handle().createProcessWithData(new ProcessInstanceAVLElement[0], data,
                new NameValueStruct[0], session.context()), session);
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "createProcessInstance");
        }
    }

    public long getId() { return id; }
    public String getName() { return name; }
    /** A stored plan's state as the server now holds it (publishing changes it), else the one set. */
    public int getState()
    {
        // Only a stored plan with a session asks the server. A read failure is logged at level 1
        // and the last known state is returned.
        if (id >= 0 && session != null)
            try {
                state = ProcessDefinitionProxy.get(session, id).getStruct().state;
            } catch (ModelException e) {
                Log.println(1, "state of plan " + id + ": " + e.getMessage());
            }
        return state;
    }
    public void setName(String name) { this.name = name; }
    public void setTitle(String title) { this.title = title; }
    public void setDesc(String desc) { this.desc = desc; }
    public void setInitScript(String script) { initScript = script; }
    public void setPlanIdentifier(String identifier) { planIdentifier = identifier; }

    public Node addNode(String name, int type)
    {
        // A new node has id -1 until toStruct gives it one; names are not checked for duplicates.
        NodeImpl n = new NodeImpl(this, name, type);
        nodes.addElement(n);
        return n;
    }

    public Node getNode(long nodeId)
    {
        // Linear search by id; since every unstored node has id -1, getNode(-1) returns the first
        // of them.
        for (int i = 0; i < nodes.size(); i++)
            if (((NodeImpl) nodes.elementAt(i)).id == nodeId)
                return (Node) nodes.elementAt(i);
        return null;
    }

    public Node[] getNodes()
    {
        Node[] list = new Node[nodes.size()];
        nodes.copyInto(list);
        return list;
    }

    public void addArrow(String name, long type, Node from, Node to)
    {
        // The arrow type is narrowed to int and the arrow is kept on the source node.
        from.addArrow(name, (int) type, to);
    }

    public DataItemRef addDataItemRef(String name, String type)
    {
        return addDataItemRef(name, type, null);
    }

    public DataItemRef addDataItemRef(String name, String type, String value)
    {
        // Names are not checked for duplicates; getDataItemRef returns the first item with a given
        // name.
        DataItemRefImpl d = new DataItemRefImpl(name, type, value);
        dataItems.addElement(d);
        return d;
    }

    public DataItemRef getDataItemRef(String name)
    {
        for (int i = 0; i < dataItems.size(); i++)
            if (((DataItemRef) dataItems.elementAt(i)).getName().equals(name))
                return (DataItemRef) dataItems.elementAt(i);
        return null;
    }

    public DataItemRef[] getDataItemRefs()
    {
        DataItemRef[] list = new DataItemRef[dataItems.size()];
        dataItems.copyInto(list);
        return list;
    }

    public JavaActionSet getInitJavaActionSet() { return initJas; }
    public void setInitJavaActionSet(JavaActionSet set) { initJas = set; }
    public JavaActionSet getCommitJavaActionSet() { return commitJas; }
    public void setCommitJavaActionSet(JavaActionSet set) { commitJas = set; }

    public void addTimer(TimerDef timer) { timers.addElement(timer); }

    public void removeTimer(TimerDef timer) { timers.removeElement(timer); }

    public TimerDef[] getTimers() { return NodeImpl.timers(timers); }

    /** A data item the actions script sets from the event: pi.uda.X = eventData.getXMLData('xpath'). */
    private static final Pattern UDA_FROM_EVENT =
        Pattern.compile("pi\\.uda\\.(\\w+)\\s*=\\s*eventData\\.getXMLData\\(\\s*(['\"])(.*?)\\2\\s*\\)");

    /**
     * Builds one TriggerDef per plan-level trigger, mapping each data item its actions script
     * assigns from eventData.getXMLData to the path given. Example: pi.uda.amount =
     * eventData.getXMLData('/order/total') maps amount to /order/total; the backreference makes
     * the closing quote match the opening one. A later assignment to the same item overwrites an
     * earlier one, and null actions give an empty map. Node triggers are not included.
     */
    public TriggerDef[] getTriggers()
    {
        TriggerDef[] list = new TriggerDef[triggers.length];
        for (int i = 0; i < triggers.length; i++) {
            Hashtable map = new Hashtable();
            Matcher m = UDA_FROM_EVENT.matcher(triggers[i].actions == null ? "" : triggers[i].actions);
            while (m.find())
                map.put(m.group(1), m.group(3));
            list[i] = new TriggerDef(map);
        }
        return list;
    }

    /**
     * The server's form of this plan. Nodes, arrows and timers without an id get a new one from
     * the server; arrow ends and timers point at their nodes' ids.
     */
    ProcessDefinitionStruct toStruct() throws ModelException
    {
        try {
            // Cloning leaves loaded itself untouched by what follows.
            ProcessDefinitionStruct pds = loaded != null ? loaded.cloneStruct() : new ProcessDefinitionStruct();
            pds.processDefinitionId = id;
            pds.label = name;
            // processTypeId is always sent as 0.
            pds.processTypeId = 0;
            pds.templateIdentifier = planIdentifier;
            // An unset owner (a new plan, or one after renew) becomes the session's user.
            pds.owner = owner != null ? owner : session.getUserName();
            pds.title = title;
            pds.description = desc;
            pds.state = state;
            pds.processOwnerRole = processOwnerRole;
            pds.majorVersion = majorVersion;
            pds.minorVersion = minorVersion;
            pds.parentVersion = parentVersion;
            pds.versionComment = versionComment;
            pds.initScript = initScript;
            pds.commitScript = commitScript;
            pds.initJavaActionSet = JavaActionSetImpl.toXML(initJas);
            pds.commitJavaActionSet = JavaActionSetImpl.toXML(commitJas);
            // A missing form path is sent as an empty byte array.
            if (pds.formPath == null) pds.formPath = new byte[0];
            // The plan's triggers array is shared with the struct, so the plan id and ids set next
            // also change this object's triggers. A trigger with id 0 or less gets a new one from
            // the activity-definition counter.
            pds.triggerDefinitions = triggers;
            for (int i = 0; i < triggers.length; i++) {
                triggers[i].processDefinitionId = id;
                if (triggers[i].id <= 0)
                    triggers[i].id = session.newId(DbObjectTypeEnum.ActivityDefinition);
            }
            pds.timerDefinitions = new ProcessTimerDefinitionStruct[timers.size()];
            for (int i = 0; i < timers.size(); i++) {
                TimerDefImpl t = (TimerDefImpl) timers.elementAt(i);
                // Only timers with a negative id get a new one, so a stored timer keeps its id
                // across commits.
                if (t.id < 0)
                    t.id = session.newId(DbObjectTypeEnum.ProcessTimer);
                ProcessTimerDefinitionStruct ts = new ProcessTimerDefinitionStruct();
                ts.timerDefinitionId = t.id;
                ts.processDefinitionId = id;
                ts.label = t.name;
                ts.description = t.description;
                ts.timerData = t.toTimerData(false);
                pds.timerDefinitions[i] = ts;
            }
            // The dataset is rebuilt from dataItems, replacing any cloned one; its definitionId is
            // the plan id.
            pds.dataset = new DataSetDefinitionStruct();
            pds.dataset.definitionId = id;
            pds.dataset.elements = new DataSetDefinitionElementStruct[dataItems.size()];
            for (int i = 0; i < dataItems.size(); i++) {
                DataItemRefImpl d = (DataItemRefImpl) dataItems.elementAt(i);
                DataSetDefinitionElementStruct e = new DataSetDefinitionElementStruct();
                e.name = d.name;
                e.type = DataItemRefImpl.typeCode(d.type);
                e.value = d.value != null ? d.value : defaultValue(e.type);
                pds.dataset.elements[i] = e;
            }
            // Every node gets its id in a pass of its own first, because an arrow written in the
            // next pass needs its target's id even when the target comes later in the list.
            for (int i = 0; i < nodes.size(); i++) {
                NodeImpl n = (NodeImpl) nodes.elementAt(i);
                if (n.id < 0)
                    n.id = session.newId(DbObjectTypeEnum.ActivityDefinition);
            }
            Vector arrows = new Vector();
            pds.activityDefinitions = new ActivityDefinitionStruct[nodes.size()];
            for (int i = 0; i < nodes.size(); i++) {
                NodeImpl n = (NodeImpl) nodes.elementAt(i);
                pds.activityDefinitions[i] = toStruct(n);
                for (int k = 0; k < n.arrows.size(); k++) {
                    NodeImpl.Arrow a = (NodeImpl.Arrow) n.arrows.elementAt(k);
                    // Arrow ids are kept once given, like node ids.
                    if (a.id < 0)
                        a.id = session.newId(DbObjectTypeEnum.ArrowDefinition);
                    ArrowDefinitionStruct ads = new ArrowDefinitionStruct();
                    ads.arrowDefinitionId = a.id;
                    ads.arrowTypeId = a.type;
                    ads.processDefinitionId = id;
                    ads.label = a.name;
                    ads.description = a.description;
                    ads.srcActivityDefinitionId = n.id;
                    ads.targetActivityDefinitionId = a.to.id;
                    // Arrow end points are the two nodes' positions narrowed to short: values in
                    // -32768..32767 are kept and others wrap, so 40000 becomes -25536.
                    ads.posX1 = (short) n.position.x;
                    ads.posY1 = (short) n.position.y;
                    ads.posX2 = (short) a.to.position.x;
                    ads.posY2 = (short) a.to.position.y;
                    ads.graphicDescription = new byte[0];
                    arrows.addElement(ads);
                }
            }
            pds.arrowDefinitions = new ArrowDefinitionStruct[arrows.size()];
            arrows.copyInto(pds.arrowDefinitions);
            // Nulls become empty strings in the plan struct, its dataset elements, activities,
            // arrows, process timers and each activity's timers.
            blank(pds);
            blank(pds.dataset.elements);
            blank(pds.activityDefinitions);
            blank(pds.arrowDefinitions);
            blank(pds.timerDefinitions);
            for (int i = 0; i < pds.activityDefinitions.length; i++)
                blank(pds.activityDefinitions[i].timerDefinitions);
            return pds;
        } catch (ModelException e) {
            throw e;
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "toStruct");
        }
    }

    /**
     * Sets the null String fields of the structs to "": the database adapter stores them in
     * Hashtables, which take no null.
     */
    static void blank(Object... structs) throws IllegalAccessException
    {
        // Only public fields (getFields) whose declared type is exactly String change; other
        // fields and non-null values stay. Example: a struct with label null and description "x"
        // ends with label "" and description "x".
        for (int i = 0; i < structs.length; i++) {
            java.lang.reflect.Field[] fields = structs[i].getClass().getFields();
            for (int k = 0; k < fields.length; k++)
                if (fields[k].getType() == String.class && fields[k].get(structs[i]) == null)
                    fields[k].set(structs[i], "");
        }
    }

    /** The value of a data item given none, per type code, as the server defaults it. */
    static String defaultValue(int type)
    {
        // Type codes as in DataItemRefImpl. Code 1 (STRING) and any unknown code give "", and 9
        // (DATE) gives the time of this call in milliseconds, so each conversion can yield a
        // different default.
        switch (type) {
        case 0: return "false";
        case 2: case 4: case 8: return "0";
        case 3: return "0.0";
        case 9: return String.valueOf(System.currentTimeMillis());
        default: return "";
        }
    }

    private ActivityDefinitionStruct toStruct(NodeImpl n) throws Exception
    {
        ActivityDefinitionStruct a = new ActivityDefinitionStruct();
        a.activityDefinitionId = n.id;
        // n.type indexes ENGINE_TYPE, so it must be 0..10. A node read with an unknown engine type
        // has -1, and the resulting ArrayIndexOutOfBoundsException is wrapped by the calling
        // toStruct.
        a.activityTypeId = NodeImpl.ENGINE_TYPE[n.type];
        a.label = n.name;
        a.processDefinitionId = id;
        a.role = n.role;
        a.roleScript = n.roleScript;
        a.roleJavaActionSet = JavaActionSetImpl.toXML(n.roleJas);
        a.bodyScript = n.prologueScript;
        a.bodyJavaActionSet = JavaActionSetImpl.toXML(n.prologueJas);
        a.epilogueScript = n.epilogueScript;
        a.epilogueJavaActionSet = JavaActionSetImpl.toXML(n.epilogueJas);
        a.posX = (short) n.position.x;
        a.posY = (short) n.position.y;
        a.description = n.desc;
        a.subProcessDefinitionName = n.subPlanName;
        // a remote sub-process names its peer's URI (asap:... or swap:...)
        a.subProcessDefinitionURI = n.type == Node.REMOTE_SUBPROCESS ? n.subPlanName : "";
        a.graphicDescription = new byte[0];
        a.formPath = new byte[0];
        String pd = null;
        // Private data depends on the node type: a condition node with a spec sends its
        // ConditionSplitDPD as XML, sub-process, chained and remote nodes send their data
        // mappings, and other nodes send nothing.
        if (n.type == Node.CONDITION && n.conditionSpec != null)
            pd = ConditionSplitDPD.convertToXML(n.conditionSpec.dpd);
        else if (n.type == Node.SUBPROCESS || n.type == Node.CHAINED_PROCESS || n.type == Node.REMOTE_SUBPROCESS) {
            Vector v = new Vector();
            for (int i = 0; i < n.mappings.size(); i++) {
                DataItemMappingElement m = (DataItemMappingElement) n.mappings.elementAt(i);
                DataMappingElement e = new DataMappingElement();
                e.sourceDataSetElementName = m.getParentDataItemName();
                e.targetDataSetElementName = m.getChildDataItemName();
                // Bit 1 of the direction sets fromSource and bit 2 sets fromTarget; 3 sets both, 0
                // neither.
                e.fromSource = (m.getDirection() & 1) != 0;
                e.fromTarget = (m.getDirection() & 2) != 0;
                v.addElement(e);
            }
            // A chained process wraps the mappings in ChainedProcessPD; sub-process and remote
            // sub-process nodes use SubProcessPD.
            if (n.type != Node.CHAINED_PROCESS) {
                SubProcessPD sp = new SubProcessPD();
                sp.dataMapping = new DataMapping(v);
                pd = SubProcessPD.convertToXML(sp);
            } else {
                ChainedProcessPD cp = new ChainedProcessPD();
                cp.dataMapping = new DataMapping(v);
                pd = ChainedProcessPD.convertToXML(cp);
            }
        }
        // The XML is sent as UTF-8 bytes; no private data gives an empty array.
        a.privateData = pd == null ? new byte[0] : pd.getBytes(StandardCharsets.UTF_8);
        // A copy of the node's timers, so adding the due-date timer leaves the node's list
        // unchanged; the due date goes last and is recognised by identity for isDueDate.
        Vector timers = new Vector(n.timers);
        if (n.dueDate != null)
            timers.addElement(n.dueDate);
        a.timerDefinitions = new ActivityTimerDefinitionStruct[timers.size()];
        for (int i = 0; i < timers.size(); i++) {
            TimerDefImpl t = (TimerDefImpl) timers.elementAt(i);
            if (t.id < 0)
                t.id = session.newId(DbObjectTypeEnum.ActivityTimer);
            ActivityTimerDefinitionStruct ts = new ActivityTimerDefinitionStruct();
            ts.timerDefinitionId = t.id;
            ts.activityDefinitionId = n.id;
            ts.label = t.name;
            ts.description = t.description;
            ts.timerData = t.toTimerData(true);
            ts.isDueDate = (t == n.dueDate);
            a.timerDefinitions[i] = ts;
        }
        // The node's trigger structs go into the array as the same objects, so the ids set below
        // stay on the node too.
        a.triggerDefinitions = new TriggerDefinitionStruct[n.triggers.size()];
        n.triggers.copyInto(a.triggerDefinitions);
        for (int i = 0; i < a.triggerDefinitions.length; i++) {
            a.triggerDefinitions[i].processDefinitionId = id;
            a.triggerDefinitions[i].activityDefinitionId = n.id;
            if (a.triggerDefinitions[i].id <= 0)
                a.triggerDefinitions[i].id = session.newId(DbObjectTypeEnum.ActivityDefinition);
        }
        return a;
    }

    /**
     * Makes this plan, as read from the server, a new one to store as a copy: it and its nodes,
     * arrows, timers and nodes' triggers lose their ids (toStruct gives new ones), its triggers get new ids (from
     * the activity-definition counter, as the server's copies take them) and point at the
     * nodes' new ids; the owner is the session's user.
     */
    void renew() throws ModelException
    {
        // Node ids are renewed at once, not cleared, because plan triggers below are moved from
        // each old node id to its new one through this map.
        Hashtable nodeIds = new Hashtable();
        for (int i = 0; i < nodes.size(); i++) {
            NodeImpl n = (NodeImpl) nodes.elementAt(i);
            long old = n.id;
            n.id = session.newId(DbObjectTypeEnum.ActivityDefinition);
            nodeIds.put(new Long(old), new Long(n.id));
            // Arrow and timer ids are cleared to -1 so toStruct gives new ones.
            for (int k = 0; k < n.arrows.size(); k++)
                ((NodeImpl.Arrow) n.arrows.elementAt(k)).id = -1;
            for (int k = 0; k < n.timers.size(); k++)
                ((TimerDefImpl) n.timers.elementAt(k)).id = -1;
            if (n.dueDate != null)
                n.dueDate.id = -1;
            for (int k = 0; k < n.triggers.size(); k++) {
                // Node triggers are cloned before their id is cleared, so the struct they came
                // from keeps its ids; toStruct then assigns new ones because the id is 0 or less.
                TriggerDefinitionStruct t = ((TriggerDefinitionStruct) n.triggers.elementAt(k)).cloneStruct();
                t.id = -1;
                n.triggers.setElementAt(t, k);
            }
        }
        for (int k = 0; k < timers.size(); k++)
            ((TimerDefImpl) timers.elementAt(k)).id = -1;
        TriggerDefinitionStruct[] copies = new TriggerDefinitionStruct[triggers.length];
        // Plan triggers get new ids at once, and their node reference follows that node's new id;
        // a trigger whose node id matches no node keeps its value.
        for (int i = 0; i < triggers.length; i++) {
            copies[i] = triggers[i].cloneStruct();
            copies[i].id = session.newId(DbObjectTypeEnum.ActivityDefinition);
            Long to = (Long) nodeIds.get(new Long(copies[i].activityDefinitionId));
            if (to != null)
                copies[i].activityDefinitionId = to.longValue();
        }
        triggers = copies;
        // With loaded, id and owner cleared, toStruct builds from a fresh struct with the
        // session's user as owner, and startEdit and commitEdit do nothing until the copy is
        // stored.
        loaded = null;
        id = -1;
        owner = null;
    }

    /**
     * Takes the plan from the server's form.
     */
    void fromStruct(ProcessDefinitionStruct pds) throws ModelException
    {
        try {
            // The struct is kept as loaded so toStruct can start from it.
            loaded = pds;
            id = pds.processDefinitionId;
            name = pds.label;
            planIdentifier = pds.templateIdentifier;
            owner = pds.owner;
            title = pds.title;
            desc = pds.description;
            state = pds.state;
            processOwnerRole = pds.processOwnerRole;
            majorVersion = pds.majorVersion;
            minorVersion = pds.minorVersion;
            parentVersion = pds.parentVersion;
            versionComment = pds.versionComment;
            initScript = pds.initScript;
            commitScript = pds.commitScript;
            initJas = JavaActionSetImpl.fromXML(pds.initJavaActionSet);
            commitJas = JavaActionSetImpl.fromXML(pds.commitJavaActionSet);
            // The server's trigger array is used as it is, not copied.
            triggers = pds.triggerDefinitions == null ? new TriggerDefinitionStruct[0] : pds.triggerDefinitions;
            // Each list is emptied before it is filled, so reading a struct again replaces the
            // plan's contents instead of adding to them.
            timers.removeAllElements();
            for (int i = 0; pds.timerDefinitions != null && i < pds.timerDefinitions.length; i++) {
                ProcessTimerDefinitionStruct ts = pds.timerDefinitions[i];
                timers.addElement(TimerDefImpl.fromTimerData(ts.timerDefinitionId, ts.label, ts.description, ts.timerData));
            }
            dataItems.removeAllElements();
            if (pds.dataset != null && pds.dataset.elements != null)
                for (int i = 0; i < pds.dataset.elements.length; i++)
                    dataItems.addElement(new DataItemRefImpl(pds.dataset.elements[i].name,
                        DataItemRefImpl.typeName(pds.dataset.elements[i].type), pds.dataset.elements[i].value));
            nodes.removeAllElements();
            Hashtable byId = new Hashtable();
            for (int i = 0; i < pds.activityDefinitions.length; i++) {
                ActivityDefinitionStruct a = pds.activityDefinitions[i];
                NodeImpl n = new NodeImpl(this, a.label, NodeImpl.clientType(a.activityTypeId));
                n.id = a.activityDefinitionId;
                n.role = a.role;
                n.roleScript = a.roleScript;
                n.roleJas = JavaActionSetImpl.fromXML(a.roleJavaActionSet);
                n.prologueScript = a.bodyScript;
                n.prologueJas = JavaActionSetImpl.fromXML(a.bodyJavaActionSet);
                n.epilogueScript = a.epilogueScript;
                n.epilogueJas = JavaActionSetImpl.fromXML(a.epilogueJavaActionSet);
                n.position = new Point(a.posX, a.posY);
                n.desc = a.description;
                // A remote sub-process keeps its URI in subPlanName, as toStruct writes it back.
                n.subPlanName = n.type == Node.REMOTE_SUBPROCESS ? a.subProcessDefinitionURI : a.subProcessDefinitionName;
                if (a.privateData != null && a.privateData.length > 0) {
                    // The decoded class decides the use: ConditionSplitDPD becomes the condition,
                    // SubProcessPD or ChainedProcessPD give data mappings, and anything else is
                    // ignored.
                    Object pd = PrivateDataXML.fromXML(new String(a.privateData, StandardCharsets.UTF_8));
                    if (pd instanceof ConditionSplitDPD)
                        n.conditionSpec = new ConditionSpecImpl((ConditionSplitDPD) pd);
                    DataMapping dm = pd instanceof SubProcessPD ? ((SubProcessPD) pd).dataMapping
                        : pd instanceof ChainedProcessPD ? ((ChainedProcessPD) pd).getDataMapping() : null;
                    if (dm != null)
                        for (int k = 0; k < dm.dataMappingElements.size(); k++) {
                            DataMappingElement e = (DataMappingElement) dm.dataMappingElements.elementAt(k);
                            n.addDataMappingElement(e.sourceDataSetElementName, e.targetDataSetElementName,
                                (e.fromSource ? 1 : 0) | (e.fromTarget ? 2 : 0));
                        }
                }
                if (a.timerDefinitions != null)
                    for (int k = 0; k < a.timerDefinitions.length; k++) {
                        ActivityTimerDefinitionStruct ts = a.timerDefinitions[k];
                        TimerDefImpl t = TimerDefImpl.fromTimerData(ts.timerDefinitionId, ts.label, ts.description, ts.timerData);
                        // A timer flagged isDueDate becomes the node's due date and stays out of
                        // its timer list; if several are flagged, the last one is kept.
                        if (ts.isDueDate)
                            n.dueDate = t;
                        else
                            n.timers.addElement(t);
                    }
                if (a.triggerDefinitions != null)
                    n.triggers.addAll(java.util.Arrays.asList(a.triggerDefinitions));
                nodes.addElement(n);
                // Nodes are indexed by id so arrows can find their ends.
                byId.put(new Long(n.id), n);
            }
            for (int i = 0; i < pds.arrowDefinitions.length; i++) {
                ArrowDefinitionStruct ads = pds.arrowDefinitions[i];
                NodeImpl from = (NodeImpl) byId.get(new Long(ads.srcActivityDefinitionId));
                NodeImpl to = (NodeImpl) byId.get(new Long(ads.targetActivityDefinitionId));
                // An arrow whose source or target is not among the activities is dropped.
                if (from == null || to == null)
                    continue;
                from.addArrow(ads.label, (int) ads.arrowTypeId, to);
                // addArrow appends, so the source node's last arrow is the one just made, and its
                // server id and description are set on it.
                NodeImpl.Arrow a = (NodeImpl.Arrow) from.arrows.lastElement();
                a.id = ads.arrowDefinitionId;
                a.description = ads.description;
            }
        } catch (Exception e) {
            // Any failure, XML parsing included, is wrapped with the plan id.
            throw WFSessionImpl.fail(e, "plan " + pds.processDefinitionId);
        }
    }
}
