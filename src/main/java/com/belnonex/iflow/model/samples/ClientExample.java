/*
 * Walks the client API end to end against a running server. Each party gets its own WFSession from
 * WFObjectFactory and initialises it with the same properties before logIn. The admin session
 * stores and publishes the plan before the user session reads it by id. The code then polls for
 * the work item, allowing for it to appear some time after the instance starts.
 */
package com.belnonex.iflow.model.samples;

import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The client API example of the README: an administrator imports the XPDL plan
 * config/samples/ExpenseApproval.xpdl and publishes it; jdoe (group Managers) starts an
 * instance with data items, finds the Review work item in "my work items", accepts it, makes
 * the choice Approve and reads the instance's history. A wrong password ends in a
 * ModelException. Arguments: [server name] [registry URL], by default localhostFlow and
 * rmi://localhost:1099.
 */
public class ClientExample
{
    public static void main(String[] args) throws Exception
    {
        String server = args.length > 0 ? args[0] : "localhostFlow";
        Properties props = new Properties();
        props.setProperty("java.naming.provider.url", args.length > 1 ? args[1] : "rmi://localhost:1099");
        props.setProperty("TWFTransportType", "1");

        // This session's failed log-in is caught and printed, and the example goes on; the session
        // is not used again.
        WFSession intruder = WFObjectFactory.getWFSession();
        intruder.initForApplication(null, props);
        try {
            intruder.logIn(server, "jdoe", "not-the-password");
        } catch (ModelException e) {
            System.out.println("wrong password refused: " + e.getMessage());
        }

        WFAdminSession admin = WFObjectFactory.getWFAdminSession();
        admin.initForApplication(null, props);
        admin.logIn(server, "admin", "admin");
        Plan plan = WFObjectFactory.getPlan();
        plan.setWFSession(admin);
        try (FileInputStream xpdl = new FileInputStream("config/samples/ExpenseApproval.xpdl")) {
            plan.convertFromXPDL(xpdl);
        }
        // The plan returned by createProcessDef replaces the local one, and its id is the one that
        // gets published and that the user looks up.
        plan = plan.createProcessDef();
        admin.publishPlan(plan.getId());
        System.out.println("plan " + plan.getName() + " stored as " + plan.getId() + " and published");

        WFSession user = WFObjectFactory.getWFSession();
        user.initForApplication(null, props);
        user.logIn(server, "jdoe", "jdoe");
        // The user reads the published plan under its own session, and the data items are set on
        // it before the instance is created.
        Plan published = WFObjectFactory.getPlan(plan.getId(), user);
        published.getDataItemRef("Amount").setValue("250");
        published.getDataItemRef("Requester").setValue("jdoe");
        ProcessInstance pi = published.createProcessInstance();
        pi.start();
        System.out.println("process instance " + pi.getId() + " started");

        WorkItem wi = null;
        // The loop makes at most 40 tries 250 ms apart, about 10 seconds, before giving up with
        // IllegalStateException.
        for (int i = 0; i < 40 && wi == null; i++) {
            WFObjectList list = WFObjectFactory.getWFObjectList(user);
            // Each try opens a fresh list filtered on field 5 equal to the quoted instance id,
            // reads all its objects and closes the list again.
            list.addFilter(5, "=", "'" + pi.getId() + "'");
            list.openList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
            Object[] items = list.getAllObjects();
            list.closeList();
            if (items.length > 0)
                wi = (WorkItem) items[0];
            else
                Thread.sleep(250);
        }
        if (wi == null)
            throw new IllegalStateException("no work item for process instance " + pi.getId());
        // The item is accepted before the choice is made, and the choices printed come from the
        // item itself.
        wi.accept();
        System.out.println("accepted " + wi.getName() + ", choices " + String.join(", ", wi.getChoices()));
        wi.makeChoice("Approve");

        // History rows are Hashtables keyed by Integer field codes, and each row prints three of
        // the four codes requested.
        IflowEnumeration history = pi.getHistory(new int[] { 30, 31, 32, 40 });
        while (history.hasMoreElements()) {
            Hashtable row = (Hashtable) history.nextElement();
            System.out.println("history " + row.get(new Integer(30)) + " " + row.get(new Integer(32)) + " " + row.get(new Integer(40)));
        }
        user.logOut();
        admin.logOut();
    }
}
