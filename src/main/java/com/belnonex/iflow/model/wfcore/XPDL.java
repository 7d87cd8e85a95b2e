/*
 * Converts a plan to and from an XPDL package in both directions. write builds a DOM tree from the
 * plan's data items, nodes, arrows, scripts, Java action sets, timers and triggers, then
 * serializes it as indented UTF-8. read parses a package, clears the plan's timers, data items and
 * nodes, and refills them from the first WorkflowProcess. It reads in two passes: activities
 * first, then transitions, so each arrow can reach a node declared anywhere in the file. Both
 * directions use the same small DOM helpers. Lookups match child elements by local name, and a
 * missing parent yields nothing instead of failing.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import java.awt.Point;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a plan as XPDL 1.0 (the WfMC process definition format): one
 * WorkflowProcess with its DataFields (data items), Activities (nodes) and Transitions
 * (arrows). What XPDL has no element for travels in ExtendedAttributes: the node type, position,
 * scripts, Java action sets, timers, the condition data item, sub-process data mappings and the
 * triggers (those of the process, and those of an activity, whose scripts get its id as adid).
 * Condition branches are the Conditions of the transitions (OTHERWISE for the default).
 */
public class XPDL
{
    /**
     * Every element that write creates is in this namespace. read ignores namespaces and matches
     * elements by local name only, so unqualified files are read as well.
     */
    public static final String NS = "http://www.wfmc.org/2002/XPDL1.0";

    /**
     * Indexed by DataItemRefImpl.typeCode and used only to choose the XPDL BasicType. The exact
     * type name is also written as the DataItemType extended attribute, and read prefers that, so
     * two codes that share INTEGER or FLOAT still come back as different types.
     */
    private static final String[] BASIC_TYPES = { "BOOLEAN", "STRING", "INTEGER", "FLOAT", "INTEGER", null, null, null, "FLOAT", "DATETIME" };

    // ---------------------------------------------------------------- writing

    public static void write(PlanImpl plan, OutputStream out) throws ModelException
    {
        try {
            // A new, empty document each time, so nothing carries over between calls.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element pkg = el(doc, doc, "Package");
            // The Id is cleaned by id() to be a valid identifier, while Name keeps the plan name
            // as it is; read restores the plan name from Name only.
            pkg.setAttribute("Id", id(plan.name));
            pkg.setAttribute("Name", nvl(plan.name));
            Element hdr = el(doc, pkg, "PackageHeader");
            text(doc, hdr, "XPDLVersion", "1.0");
            // Vendor and Created are written as empty elements.
            text(doc, hdr, "Vendor", "");
            text(doc, hdr, "Created", "");
            Element proc = el(doc, el(doc, pkg, "WorkflowProcesses"), "WorkflowProcess");
            proc.setAttribute("Id", id(plan.name));
            proc.setAttribute("Name", nvl(plan.name));
            Element ph = el(doc, proc, "ProcessHeader");
            // Left out when null, so read's childText gives null back and the round trip keeps the
            // difference between no description and an empty one.
            if (plan.desc != null)
                text(doc, ph, "Description", plan.desc);

            // With no data items the DataFields element is left out; read then finds no fields,
            // because children of a missing parent is an empty array.
            if (plan.dataItems.size() > 0) {
                Element fields = el(doc, proc, "DataFields");
                for (int i = 0; i < plan.dataItems.size(); i++) {
                    DataItemRefImpl d = (DataItemRefImpl) plan.dataItems.elementAt(i);
                    Element f = el(doc, fields, "DataField");
                    f.setAttribute("Id", d.name);
                    f.setAttribute("Name", d.name);
                    String basic = BASIC_TYPES[DataItemRefImpl.typeCode(d.type)];
                    el(doc, el(doc, f, "DataType"), "BasicType").setAttribute("Type", basic);
                    // InitialValue appears only for a non-null value, so read can tell an unset
                    // value (null) from an empty string.
                    if (d.value != null)
                        text(doc, f, "InitialValue", d.value);
                    Element ext = el(doc, f, "ExtendedAttributes");
                    ext(doc, ext, "DataItemType", d.type);
                }
            }

            // Activity ids come from each node's place in plan.nodes: the third node becomes N3.
            // They are fixed here before any Transition is written, so an arrow to a later node
            // already has its target id.
            Hashtable ids = new Hashtable();
            for (int i = 0; i < plan.nodes.size(); i++)
                ids.put(plan.nodes.elementAt(i), "N" + (i + 1));
            Element acts = el(doc, proc, "Activities");
            // Created without a parent and filled while the nodes are walked, because each node
            // owns its outgoing arrows.
            Element trans = doc.createElementNS(NS, "Transitions");
            int arrowNo = 0;
            for (int i = 0; i < plan.nodes.size(); i++) {
                NodeImpl n = (NodeImpl) plan.nodes.elementAt(i);
                Element a = el(doc, acts, "Activity");
                a.setAttribute("Id", (String) ids.get(n));
                a.setAttribute("Name", nvl(n.name));
                if (n.desc != null)
                    text(doc, a, "Description", n.desc);
                // ACTIVITY and VOTING get an empty implementation, and the three sub-process kinds
                // get a SubFlow that names the sub-plan. Every other type is written as a Route.
                // read's fallback in nodeType relies on this shape only when NodeType is missing.
                if (n.type == Node.ACTIVITY || n.type == Node.VOTING)
                    el(doc, el(doc, a, "Implementation"), "No");
                else if (n.type == Node.SUBPROCESS || n.type == Node.CHAINED_PROCESS || n.type == Node.REMOTE_SUBPROCESS)
                    el(doc, el(doc, a, "Implementation"), "SubFlow").setAttribute("Id", nvl(n.subPlanName));
                else
                    el(doc, a, "Route");
                if (n.role != null)
                    text(doc, a, "Performer", n.role);
                // An AND node is written as an AND join, an OR node as an AND split (all branches)
                // and a condition node as an XOR split (one branch).
                if (n.type == Node.AND || n.type == Node.OR || n.type == Node.CONDITION) {
                    Element tr = el(doc, el(doc, a, "TransitionRestrictions"), "TransitionRestriction");
                    if (n.type == Node.AND)
                        el(doc, tr, "Join").setAttribute("Type", "AND");
                    else
                        el(doc, tr, "Split").setAttribute("Type", n.type == Node.OR ? "AND" : "XOR");
                }
                Element ext = el(doc, a, "ExtendedAttributes");
                // The exact type code is kept here because the XPDL structure alone cannot tell
                // VOTING from ACTIVITY, or the three sub-process kinds apart.
                ext(doc, ext, "NodeType", String.valueOf(n.type));
                ext(doc, ext, "XOffset", String.valueOf(n.position.x));
                ext(doc, ext, "YOffset", String.valueOf(n.position.y));
                // ext() writes nothing for a null script, and a script with a line break goes out
                // as CDATA content instead of a Value attribute.
                ext(doc, ext, "RoleScript", n.roleScript);
                ext(doc, ext, "PrologueScript", n.prologueScript);
                ext(doc, ext, "EpilogueScript", n.epilogueScript);
                jas(doc, ext, "RoleJavaActionSet", n.roleJas);
                jas(doc, ext, "PrologueJavaActionSet", n.prologueJas);
                jas(doc, ext, "EpilogueJavaActionSet", n.epilogueJas);
                // Only the tested data item name goes here; each branch's operator and value are
                // written on its own transition below.
                if (n.conditionSpec != null)
                    ext(doc, ext, "ConditionAttribute", nvl(n.conditionSpec.getConditionAttribute()));
                for (int k = 0; k < n.timers.size(); k++)
                    timer(doc, ext, (TimerDefImpl) n.timers.elementAt(k), false);
                // The due date is written as an ordinary Timer with DueDate="true" so read can
                // separate it from the node's other timers.
                if (n.dueDate != null)
                    timer(doc, ext, n.dueDate, true);
                for (int k = 0; k < n.triggers.size(); k++)
                    trigger(doc, ext, (TriggerDefinitionStruct) n.triggers.elementAt(k));
                for (int k = 0; k < n.mappings.size(); k++) {
                    DataItemMappingElement m = (DataItemMappingElement) n.mappings.elementAt(k);
                    // ext() keeps a DataMapping even with a null value; its three attributes carry
                    // the mapping, and read parses Direction back as an int.
                    Element dm = ext(doc, ext, "DataMapping", null);
                    dm.setAttribute("Parent", m.getParentDataItemName());
                    dm.setAttribute("Child", m.getChildDataItemName());
                    dm.setAttribute("Direction", String.valueOf(m.getDirection()));
                }
                for (int k = 0; k < n.arrows.size(); k++) {
                    NodeImpl.Arrow ar = (NodeImpl.Arrow) n.arrows.elementAt(k);
                    Element t = el(doc, trans, "Transition");
                    // arrowNo counts across the whole plan, so transitions are numbered T1, T2 and
                    // so on without repeats between nodes.
                    t.setAttribute("Id", "T" + (++arrowNo));
                    t.setAttribute("From", (String) ids.get(n));
                    t.setAttribute("To", (String) ids.get(ar.to));
                    t.setAttribute("Name", nvl(ar.name));
                    // Looks up the branch by arrow label; it is null for arrows of nodes without a
                    // condition spec, and such arrows get no Condition.
                    ConditionSplitBranchInfo bi = branch(n, ar.name);
                    if (bi != null) {
                        // A default branch gets empty text and type OTHERWISE, and its comparison
                        // value goes into the Value extended attribute. Any other branch carries
                        // its value as the Condition text, which is where read looks for it.
                        Element c = text(doc, t, "Condition", bi.isDefault ? "" : String.valueOf(bi.comparisionValue));
                        c.setAttribute("Type", bi.isDefault ? "OTHERWISE" : "CONDITION");
                    }
                    Element te = el(doc, t, "ExtendedAttributes");
                    ext(doc, te, "ArrowType", String.valueOf(ar.type));
                    if (bi != null) {
                        ext(doc, te, "Operator", String.valueOf(bi.comparisionOperandValue));
                        if (bi.isDefault)
                            ext(doc, te, "Value", String.valueOf(bi.comparisionValue));
                    }
                }
            }
            // Appended only after Activities is complete, so the process children come in the
            // order ProcessHeader, DataFields, Activities, Transitions, ExtendedAttributes. The
            // element is present even when there are no arrows.
            proc.appendChild(trans);
            Element ext = el(doc, proc, "ExtendedAttributes");
            ext(doc, ext, "Title", plan.title);
            ext(doc, ext, "PlanIdentifier", plan.planIdentifier);
            ext(doc, ext, "InitScript", plan.initScript);
            ext(doc, ext, "CommitScript", plan.commitScript);
            jas(doc, ext, "InitJavaActionSet", plan.initJas);
            jas(doc, ext, "CommitJavaActionSet", plan.commitJas);
            // The plan keeps its triggers as an array and its timers as a Vector, so the two loops
            // read them differently.
            for (int i = 0; i < plan.triggers.length; i++)
                trigger(doc, ext, plan.triggers[i]);
            for (int i = 0; i < plan.timers.size(); i++)
                timer(doc, ext, (TimerDefImpl) plan.timers.elementAt(i), false);

            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // The Apache indent-amount key sets two spaces per nesting level; OutputKeys.INDENT
            // only switches indenting on.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            // Every failure, from DOM building to stream output, reaches the caller as one
            // ModelException with ERR_XPDL.
            throw new ModelException(e, WFSessionImpl.ERR_XPDL, "convertToXPDL");
        }
    }

    private static void trigger(Document doc, Element ext, TriggerDefinitionStruct tds)
    {
        // An ExtendedAttribute named Trigger is created even with a null value, and the trigger
        // itself is a nested Trigger element.
        Element e = el(doc, ext(doc, ext, "Trigger", null), "Trigger");
        attr(e, "Label", tds.label);
        attr(e, "Description", tds.description);
        attr(e, "State", String.valueOf(tds.state));
        attr(e, "Hint", tds.hint);
        // Conditions and Actions are always written, with null as empty text, so read gets "" back
        // rather than null.
        text(doc, e, "Conditions", nvl(tds.conditions));
        text(doc, e, "Actions", nvl(tds.actions));
    }

    private static ConditionSplitBranchInfo branch(NodeImpl n, String arrow)
    {
        // Returns null when the node has no condition spec. Otherwise it returns the first branch
        // whose arrowLabel equals the arrow's name, or null when none does.
        if (n.conditionSpec == null)
            return null;
        Vector v = n.conditionSpec.dpd.branchInfos;
        for (int i = 0; i < v.size(); i++)
            if (((ConditionSplitBranchInfo) v.elementAt(i)).arrowLabel.equals(arrow))
                return (ConditionSplitBranchInfo) v.elementAt(i);
        return null;
    }

    private static Element el(Document doc, org.w3c.dom.Node parent, String name)
    {
        // Creates the element in NS and appends it at once, so calls can nest as in el(doc,
        // el(doc, f, "DataType"), "BasicType").
        Element e = doc.createElementNS(NS, name);
        parent.appendChild(e);
        return e;
    }

    private static Element text(Document doc, Element parent, String name, String value)
    {
        // Callers pass values already checked for null or passed through nvl.
        Element e = el(doc, parent, name);
        e.appendChild(doc.createTextNode(value));
        return e;
    }

    /** An ExtendedAttribute; a value with a line break goes as content, else as Value. */
    private static Element ext(Document doc, Element parent, String name, String value)
    {
        // A null value drops the attribute, except for the container names (DataMapping, any
        // JavaActionSet, Timer, Trigger), whose data travels in child elements or attributes.
        if (value == null && !name.equals("DataMapping") && !name.endsWith("JavaActionSet") && !name.equals("Timer") && !name.equals("Trigger"))
            return null;
        Element e = el(doc, parent, "ExtendedAttribute");
        e.setAttribute("Name", name);
        if (value != null) {
            // A CDATA section keeps the line breaks of multi-line scripts as element content;
            // read's value() falls back to that text when there is no Value attribute.
            if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
                e.appendChild(doc.createCDATASection(value));
            else
                e.setAttribute("Value", value);
        }
        return e;
    }

    private static void jas(Document doc, Element parent, String name, JavaActionSet set)
    {
        // A null set writes nothing, and readJas then returns null for the missing attribute.
        if (set == null)
            return;
        Element s = el(doc, ext(doc, parent, name, null), "JavaActionSet");
        attr(s, "Name", set.getActionSetName());
        attr(s, "Description", set.getActionSetDescription());
        JavaAction[] list = set.getJavaActions();
        for (int i = 0; i < list.length; i++) {
            JavaAction a = list[i];
            Element e = el(doc, s, "JavaAction");
            attr(e, "ActionName", a.getActionName());
            attr(e, "ActionDescription", a.getActionDescription());
            attr(e, "ActionTechDescription", a.getActionTechDescription());
            attr(e, "ClassPath", a.getClassPath());
            attr(e, "ClassName", a.getClassName());
            attr(e, "FactoryClassName", a.getFactoryClassName());
            attr(e, "MethodName", a.getMethodName());
            attr(e, "ArgumentsUDANames", a.getArgumentsUDANames());
            attr(e, "ReturnValueUDAName", a.getReturnValueUDAName());
            attr(e, "BeanName", a.getBeanName());
            attr(e, "BeanMethodName", a.getBeanMethodName());
            attr(e, "BeanMethodArgumentsUDANames", a.getBeanMethodArgumentsUDANames());
            // AbortSequenceOnError is always written as true or false; the other attributes are
            // left out when null.
            attr(e, "AbortSequenceOnError", String.valueOf(a.getAbortSequenceOnError()));
        }
    }

    private static void timer(Document doc, Element parent, TimerDefImpl t, boolean dueDate)
    {
        Element e = el(doc, ext(doc, parent, "Timer", null), "Timer");
        attr(e, "Name", t.name);
        attr(e, "Description", t.description);
        // Type is always written because readTimer parses it with Integer.parseInt, which fails on
        // a missing attribute.
        attr(e, "Type", String.valueOf(t.type));
        attr(e, "Time", t.time);
        // Set only for a node's due date; ordinary timers have no DueDate attribute.
        if (dueDate)
            e.setAttribute("DueDate", "true");
        for (int i = 0; i < t.actions.size(); i++) {
            TimerActionImpl a = (TimerActionImpl) t.actions.elementAt(i);
            Element ae = el(doc, e, "TimerAction");
            attr(ae, "Type", String.valueOf(a.type));
            attr(ae, "Script", a.scriptAction);
            attr(ae, "JavaActionSet", a.javaActionSet);
            attr(ae, "EscalateNames", a.escalateActionNameList);
            attr(ae, "EscalateGroups", a.escalateActionGroupList);
            attr(ae, "MailFrom", a.mailFrom);
            attr(ae, "MailTo", a.mailTo);
            attr(ae, "MailCc", a.mailCc);
            attr(ae, "MailBcc", a.mailBcc);
            attr(ae, "MailSubject", a.mailSubject);
            attr(ae, "MailBody", a.mailBody);
        }
    }

    private static void attr(Element e, String name, String value)
    {
        // Null values are left out, so read's attr() gives null back for them.
        if (value != null)
            e.setAttribute(name, value);
    }

    private static String nvl(String s)
    {
        return s == null ? "" : s;
    }

    private static String id(String name)
    {
        // Any character outside letters, digits, underscore, dot and hyphen becomes an underscore,
        // and a name that does not start with a letter gets P_ in front: "9 steps" becomes
        // "P_9_steps", and a null or empty name becomes "P_".
        String s = nvl(name).replaceAll("[^A-Za-z0-9_.-]", "_");
        return s.length() == 0 || !Character.isLetter(s.charAt(0)) ? "P_" + s : s;
    }

    // ---------------------------------------------------------------- reading

    /**
     * Fills the plan from the first WorkflowProcess of an XPDL package, replacing its nodes
     * and data items.
     */
    public static void read(PlanImpl plan, InputStream in) throws ModelException
    {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // The parser resolves no external general or parameter entities and does not load an
            // external DTD.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Needed for getLocalName in children(); without it elements would be matched by
            // qualified name only through the fallback.
            f.setNamespaceAware(true);
            // Coalescing merges CDATA into the surrounding text, so getTextContent returns a
            // multi-line script in one piece.
            f.setCoalescing(true);
            Element pkg = f.newDocumentBuilder().parse(in).getDocumentElement();
            // The child() calls go through a missing WorkflowProcesses to null, which becomes the
            // error below. Only the first WorkflowProcess is read.
            Element proc = child(child(pkg, "WorkflowProcesses"), "WorkflowProcess");
            if (proc == null)
                throw new ModelException(WFSessionImpl.ERR_XPDL, "no WorkflowProcess");
            plan.name = proc.getAttribute("Name");
            plan.desc = childText(child(proc, "ProcessHeader"), "Description");
            // exts keeps one element per name, so a name that repeats keeps only its last element.
            // Triggers and timers repeat, so they are collected from the full list below instead.
            Hashtable pext = exts(proc);
            plan.title = value((Element) pext.get("Title"));
            plan.planIdentifier = value((Element) pext.get("PlanIdentifier"));
            plan.initScript = value((Element) pext.get("InitScript"));
            plan.commitScript = value((Element) pext.get("CommitScript"));
            plan.initJas = readJas((Element) pext.get("InitJavaActionSet"));
            plan.commitJas = readJas((Element) pext.get("CommitJavaActionSet"));
            Vector triggers = new Vector();
            // Timers are cleared in place, while triggers go into a new Vector that is then copied
            // over plan.triggers as an array.
            plan.timers.removeAllElements();
            Element[] pe = children(child(proc, "ExtendedAttributes"), "ExtendedAttribute");
            for (int i = 0; i < pe.length; i++) {
                // Each process ExtendedAttribute is checked for both a Trigger and a Timer child.
                Element e = child(pe[i], "Trigger");
                if (e != null)
                    triggers.addElement(readTrigger(e));
                if ((e = child(pe[i], "Timer")) != null)
                    plan.timers.addElement(readTimer(e));
            }
            plan.triggers = new TriggerDefinitionStruct[triggers.size()];
            triggers.copyInto(plan.triggers);

            plan.dataItems.removeAllElements();
            Element[] fields = children(child(proc, "DataFields"), "DataField");
            for (int i = 0; i < fields.length; i++) {
                String type = value((Element) exts(fields[i]).get("DataItemType"));
                // When DataItemType is missing, the type comes from BasicType: no BasicType gives
                // STRING, DATETIME gives DATE, and any other basic name is used as written.
                if (type == null) {
                    Element bt = child(child(fields[i], "DataType"), "BasicType");
                    String basic = bt == null ? "STRING" : bt.getAttribute("Type");
                    type = basic.equals("DATETIME") ? "DATE" : basic;
                }
                // When the Name attribute is missing or empty, the Id is used as the data item's
                // name.
                String name = fields[i].getAttribute("Name");
                // A missing InitialValue gives null, while a present but empty one gives "".
                plan.addDataItemRef(name.length() > 0 ? name : fields[i].getAttribute("Id"), type,
                    child(fields[i], "InitialValue") == null ? null : childText(fields[i], "InitialValue"));
            }

            plan.nodes.removeAllElements();
            Element[] acts = children(child(proc, "Activities"), "Activity");
            // Transitions are collected before any node is built because nodeType needs them to
            // find start and exit activities.
            Element[] trans = children(child(proc, "Transitions"), "Transition");
            // Maps the XPDL activity Id to the new node; it is used only to resolve transition
            // ends.
            Hashtable byId = new Hashtable();
            for (int i = 0; i < acts.length; i++) {
                Element a = acts[i];
                Hashtable ext = exts(a);
                String id = a.getAttribute("Id");
                NodeImpl n = (NodeImpl) plan.addNode(a.getAttribute("Name"), nodeType(a, ext, id, trans));
                byId.put(id, n);
                n.desc = childText(a, "Description");
                n.role = childText(a, "Performer");
                Element sub = child(child(a, "Implementation"), "SubFlow");
                // A SubFlow with an empty Id leaves subPlanName unset.
                if (sub != null && sub.getAttribute("Id").length() > 0)
                    n.subPlanName = sub.getAttribute("Id");
                // A missing offset gives 0 through intValue, so a node without a position sits at
                // the origin.
                n.position = new Point(intValue((Element) ext.get("XOffset")), intValue((Element) ext.get("YOffset")));
                n.roleScript = value((Element) ext.get("RoleScript"));
                n.prologueScript = value((Element) ext.get("PrologueScript"));
                n.epilogueScript = value((Element) ext.get("EpilogueScript"));
                n.roleJas = readJas((Element) ext.get("RoleJavaActionSet"));
                n.prologueJas = readJas((Element) ext.get("PrologueJavaActionSet"));
                n.epilogueJas = readJas((Element) ext.get("EpilogueJavaActionSet"));
                // The condition spec is touched only when the attribute exists, so other nodes
                // keep their default.
                if (ext.get("ConditionAttribute") != null)
                    n.getConditionSpec().setConditionAttribute(value((Element) ext.get("ConditionAttribute")));
                Element[] all = children(child(a, "ExtendedAttributes"), "ExtendedAttribute");
                // A second pass over every ExtendedAttribute, because Timer, Trigger and
                // DataMapping may appear more than once. If several timers carry DueDate, the last
                // one becomes the due date.
                for (int k = 0; k < all.length; k++) {
                    if (all[k].getAttribute("Name").equals("Timer")) {
                        Element te = child(all[k], "Timer");
                        TimerDefImpl t = readTimer(te);
                        if ("true".equals(te.getAttribute("DueDate")))
                            n.dueDate = t;
                        else
                            n.timers.addElement(t);
                    } else if (all[k].getAttribute("Name").equals("Trigger")) {
                        n.triggers.addElement(readTrigger(child(all[k], "Trigger")));
                    } else if (all[k].getAttribute("Name").equals("DataMapping")) {
                        n.addDataMappingElement(all[k].getAttribute("Parent"), all[k].getAttribute("Child"),
                            Integer.parseInt(all[k].getAttribute("Direction")));
                    }
                }
            }
            // Runs after every activity exists, so an arrow can point to a node read earlier or
            // later.
            for (int i = 0; i < trans.length; i++) {
                NodeImpl from = (NodeImpl) byId.get(trans[i].getAttribute("From"));
                NodeImpl to = (NodeImpl) byId.get(trans[i].getAttribute("To"));
                if (from == null || to == null)
                    throw new ModelException(WFSessionImpl.ERR_XPDL, "transition " + trans[i].getAttribute("Id") + " joins unknown activities");
                Hashtable ext = exts(trans[i]);
                String name = trans[i].getAttribute("Name");
                // A missing ArrowType gives arrow type 0.
                from.addArrow(name, intValue((Element) ext.get("ArrowType")), to);
                Element c = child(trans[i], "Condition");
                if (c != null) {
                    boolean isDefault = "OTHERWISE".equals(c.getAttribute("Type"));
                    // Mirrors write: an OTHERWISE branch takes its value from the Value extended
                    // attribute, and any other branch from the Condition text. A missing Operator
                    // gives 0.
                    String v = isDefault ? value((Element) ext.get("Value")) : c.getTextContent();
                    from.getConditionSpec().setCondBranchSpecInfo(name, intValue((Element) ext.get("Operator")), v, isDefault);
                }
            }
        } catch (ModelException e) {
            // A ModelException passes through as thrown, so its message is not wrapped again as a
            // convertFromXPDL error.
            throw e;
        } catch (Exception e) {
            throw new ModelException(e, WFSessionImpl.ERR_XPDL, "convertFromXPDL");
        }
    }

    /**
     * The NodeType extended attribute; without it, from the XPDL: a sub-flow is a sub-process,
     * an AND join an AND node, an XOR split a condition, another route an OR node, and an
     * activity with no incoming (outgoing) transition the start (exit).
     */
    private static int nodeType(Element a, Hashtable ext, String id, Element[] trans)
    {
        // An explicit NodeType wins over every inference below.
        if (ext.get("NodeType") != null)
            return intValue((Element) ext.get("NodeType"));
        boolean in = false, out = false;
        for (int i = 0; i < trans.length; i++) {
            in |= trans[i].getAttribute("To").equals(id);
            out |= trans[i].getAttribute("From").equals(id);
        }
        // The start and exit tests run first, so an activity with no incoming transition is START
        // even when it has a SubFlow or Route. One with incoming but no outgoing transitions is
        // EXIT.
        if (!in)
            return Node.START;
        if (!out)
            return Node.EXIT;
        if (child(child(a, "Implementation"), "SubFlow") != null)
            return Node.SUBPROCESS;
        // Without a Route, whether Implementation is No or missing, the activity is a plain
        // ACTIVITY.
        if (child(a, "Route") == null)
            return Node.ACTIVITY;
        // May be null; child() and children() accept a null parent, so the tests below just fail.
        Element tr = child(child(a, "TransitionRestrictions"), "TransitionRestriction");
        if (child(tr, "Join") != null && "AND".equals(child(tr, "Join").getAttribute("Type")))
            return Node.AND;
        if (child(tr, "Split") != null && "XOR".equals(child(tr, "Split").getAttribute("Type")))
            return Node.CONDITION;
        // Every other route, including an AND split such as write produces for OR nodes, becomes
        // OR.
        return Node.OR;
    }

    private static JavaActionSet readJas(Element ext)
    {
        // A null ext, meaning the attribute is missing, gives no child, and so a null set.
        Element s = child(ext, "JavaActionSet");
        if (s == null)
            return null;
        JavaActionSetImpl set = new JavaActionSetImpl();
        set.actionSetName = attr(s, "Name");
        set.actionSetDescription = attr(s, "Description");
        Element[] list = children(s, "JavaAction");
        // The action array is sized to the JavaAction elements first, and each action is then
        // filled in document order.
        set.actions = set.createJavaActions(list.length);
        for (int i = 0; i < list.length; i++) {
            JavaAction a = set.actions[i];
            a.setActionName(attr(list[i], "ActionName"));
            a.setActionDescription(attr(list[i], "ActionDescription"));
            a.setActionTechDescription(attr(list[i], "ActionTechDescription"));
            a.setClassPath(attr(list[i], "ClassPath"));
            a.setClassName(attr(list[i], "ClassName"));
            a.setFactoryClassName(attr(list[i], "FactoryClassName"));
            a.setMethodName(attr(list[i], "MethodName"));
            a.setArgumentsUDANames(attr(list[i], "ArgumentsUDANames"));
            a.setReturnValueUDAName(attr(list[i], "ReturnValueUDAName"));
            a.setBeanName(attr(list[i], "BeanName"));
            a.setBeanMethodName(attr(list[i], "BeanMethodName"));
            a.setBeanMethodArgumentsUDANames(attr(list[i], "BeanMethodArgumentsUDANames"));
            // Only the exact text "true" sets the flag; a missing or other value gives false.
            a.setAbortSequenceOnError("true".equals(attr(list[i], "AbortSequenceOnError")));
        }
        return set;
    }

    private static TimerDefImpl readTimer(Element e)
    {
        // Type is required: a missing or non-numeric value makes parseInt throw.
        TimerDefImpl t = new TimerDefImpl(Integer.parseInt(e.getAttribute("Type")));
        t.name = attr(e, "Name");
        t.description = attr(e, "Description");
        t.time = attr(e, "Time");
        Element[] list = children(e, "TimerAction");
        for (int i = 0; i < list.length; i++) {
            TimerActionImpl a = new TimerActionImpl(Integer.parseInt(list[i].getAttribute("Type")));
            a.scriptAction = attr(list[i], "Script");
            a.javaActionSet = attr(list[i], "JavaActionSet");
            a.escalateActionNameList = attr(list[i], "EscalateNames");
            a.escalateActionGroupList = attr(list[i], "EscalateGroups");
            a.mailFrom = attr(list[i], "MailFrom");
            a.mailTo = attr(list[i], "MailTo");
            a.mailCc = attr(list[i], "MailCc");
            a.mailBcc = attr(list[i], "MailBcc");
            a.mailSubject = attr(list[i], "MailSubject");
            a.mailBody = attr(list[i], "MailBody");
            // Actions are added in document order, so write's order is kept.
            t.addTimerAction(a);
        }
        return t;
    }

    /** A trigger; one of the plan's is of the process (activity -1), a node's gets its id when stored. */
    private static TriggerDefinitionStruct readTrigger(Element e)
    {
        TriggerDefinitionStruct tds = new TriggerDefinitionStruct();
        tds.activityDefinitionId = -1;
        tds.label = attr(e, "Label");
        tds.description = attr(e, "Description");
        // A missing State defaults to 1.
        tds.state = e.hasAttribute("State") ? Integer.parseInt(e.getAttribute("State")) : 1;
        tds.hint = attr(e, "Hint");
        // A missing Conditions or Actions element gives null.
        tds.conditions = childText(e, "Conditions");
        tds.actions = childText(e, "Actions");
        return tds;
    }

    private static String attr(Element e, String name)
    {
        // Unlike getAttribute, which returns "" for a missing attribute, this returns null, so
        // absent and empty stay different.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The ExtendedAttributes of an element by name. */
    private static Hashtable exts(Element e)
    {
        Hashtable map = new Hashtable();
        Element[] list = children(child(e, "ExtendedAttributes"), "ExtendedAttribute");
        for (int i = 0; i < list.length; i++)
            map.put(list[i].getAttribute("Name"), list[i]);
        return map;
    }

    /** An extended attribute's Value, or else its text; null when absent. */
    private static String value(Element ext)
    {
        if (ext == null)
            return null;
        // The Value attribute wins over text content; text content is how multi-line values
        // written as CDATA come back.
        return ext.hasAttribute("Value") ? ext.getAttribute("Value") : ext.getTextContent();
    }

    private static int intValue(Element ext)
    {
        String v = value(ext);
        // A null or blank value gives 0; other text is trimmed and parsed, and a non-number
        // throws.
        return v == null || v.trim().length() == 0 ? 0 : Integer.parseInt(v.trim());
    }

    private static Element child(Element parent, String name)
    {
        Element[] list = children(parent, name);
        // The first direct child with that local name, or null; a null parent also gives null, so
        // calls can be chained.
        return list.length == 0 ? null : list[0];
    }

    private static String childText(Element parent, String name)
    {
        Element c = child(parent, name);
        // Null when the child is missing, and "" when it is present but empty.
        return c == null ? null : c.getTextContent();
    }

    private static Element[] children(Element parent, String name)
    {
        Vector v = new Vector();
        if (parent != null) {
            NodeList nl = parent.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
                if (nl.item(i) instanceof Element) {
                    Element e = (Element) nl.item(i);
                    // Nodes without a local name fall back to the node name, so a document parsed
                    // without namespace awareness still matches.
                    String local = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
                    if (local.equals(name))
                        v.addElement(e);
                }
        }
        Element[] list = new Element[v.size()];
        v.copyInto(list);
        return list;
    }
}
