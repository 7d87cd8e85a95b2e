/*
 * Exposes a workflow engine as SOAP web service operations: listing a user's plans, processes and
 * work items, starting processes, making work item choices, reading and editing process data
 * items, fetching attachments and reporting states as text. Each public operation logs in with the
 * caller's user and password, works through the shared wfSession, and logs out in a finally block,
 * so no login outlives one call. The constructor reads server settings from the IFlowServer
 * resource bundle, copies the naming and transport entries into system properties and initialises
 * the session before any operation runs. Every failure inside an operation is logged and rethrown
 * to the client as an AxisFault.
 */
package com.belnonex.iflow.webservices;

import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.ProcessInstanceImpl;
import com.belnonex.iflow.model.wfcore.WFObjectListImpl;
import com.belnonex.iflow.model.wfcore.WorkItemImpl;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DataAccessor;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.axis.AxisFault;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Each operation follows the same login, work, logout pattern around wfSession; a new operation
 * should keep the logout in a finally block so the login is released on both success and failure.
 */
public class IFWebServicesImpl implements com.belnonex.iflow.webservices.IFWebServices
{
    /**
     * Session through which login, list reads and object construction reach the engine; it is
     * created in the constructor and set to null by logout.
     */
    private WFSession wfSession 	= null;
    private Logger logger			= null;
    /**
     * Counts instances created across the whole JVM; because it is static, increments from
     * concurrent constructions are guarded by the lock on bSync.
     */
    private static	int		iCount  = 0;
    /**
     * Lock object shared by every instance; it exists only to serialise updates to iCount.
     */
    private final static Boolean bSync = new Boolean(false);
    /**
     * Settings copied from the IFlowServer bundle; login reads servername from here, and the
     * constructor passes the whole set to the session.
     */
    private Properties serverProperties		= null;

    /**
     * Builds a ready-to-use service: the logger comes first because every later step logs, then
     * the instance count, then the properties and the session.
     */
    public IFWebServicesImpl()
    {
        System.out.println("IFWebServicesImpl.constructor");
        initializeLogger();
        logger.debug("IFWebServicesImpl.constructor");

        synchronized(bSync)
        {
            iCount++;
            logger.debug("IFWebServicesImpl.count="+iCount);
        }

        //install the iFlow Java Client
        try 
        {
        	// The properties must be loaded before the two setProperty calls below, because both
        	// read their values from them.
        	serverProperties = getProperties();
            wfSession = WFObjectFactory.getWFSession();
            // These are JVM-wide system properties, so the naming provider URL and transport type
            // apply to every instance and all other code in the process, not only this session.
            System.setProperty("java.naming.provider.url", serverProperties.getProperty("java.naming.provider.url"));
    		System.setProperty("TWFTransportType", serverProperties.getProperty("TWFTransportType"));

     	    // This method is to get the session and authentication parameters
            // by the Java Client Framework
            wfSession.initForApplication(null, serverProperties);
        }
        
        catch (Exception e)
        {
               // Any exception here is only logged: the object is still created, and a failed
               // setup shows up later when an operation's login fails.
               logger.error("IFWebServicesImpl.constructor:exception:"+e);
        }
    }

    /**
     * Writes the message only when debug output is enabled for this class's logger.
     */
    private void debug(String msg)
    {
        if (logger.isDebugEnabled())
            logger.debug(msg);
    }

    /**
     * Copies every key of the IFlowServer resource bundle into a fresh Properties object, keeping
     * each value as a string. On any failure, such as the bundle not being found, the error is
     * logged and the Properties filled so far is returned, empty if the lookup itself failed, so
     * callers still receive a non-null object.
     */
    private Properties getProperties()
    {
    	debug("getProperties():java.util.Properties");
    	Properties serverProperties = null;
    	try
    	{
    	    serverProperties = new Properties();

    	    //read the properties from the resource bundle
    	    ResourceBundle rb = ResourceBundle.getBundle("IFlowServer");
    	    // A bundle's keys include those of its parent bundles, so inherited entries are copied
    	    // as well.
    	    Enumeration keys = rb.getKeys();
    	    while(keys.hasMoreElements())
    	    {
    	        String key = (String)keys.nextElement();
    	        String value = rb.getString(key);
    	        serverProperties.setProperty(key,value);
    	        // Each key and its value are written to the debug log as they are copied.
    	        logger.debug("Key= "+key);
    	        logger.debug("Value= "+value);
    	    }
    	    return serverProperties;
    	}
    	catch(Exception e)
    	{
    	    logger.error("IFWebServicesImpl.getProperties: ",e);
    	}
    	return serverProperties;
    }    	    
   
    /**
     * Logs the session in to the server named by the servername property; a failure is logged and
     * rethrown unchanged, so the calling operation turns it into an AxisFault.
     */
    private void login(String user, String pw) throws Exception
    {
        debug("ifws.login:,user="+user);
        try
        {
            // login to iFlow
            wfSession.logIn(serverProperties.getProperty("servername"),user,pw);
            debug("ifws.login:success");
        }
        catch (Exception e)
        {
            logger.error("ifws.login(user,pw):failed:",e);
            throw e;
        }
    }

    /**
     * Ends the login; a logOut failure is only logged, and wfSession is cleared in the finally
     * block whether or not logOut succeeded. The body throws nothing itself, so the catch each
     * operation wraps around this call only logs.
     */
    private void logout() throws Exception
    {
        debug("ifws.logout");
        try
        {
            wfSession.logOut();
            debug("ifws.logout:success");
        }
        catch(Exception e)
        {
            logger.error("ifws.logout:failed:",e);
        }
        finally
        {
            wfSession = null;
        }
    }

    /**
     * Turns the user's plan list into name and id pairs for the SOAP reply. Returns null rather
     * than an empty array when the list is null or empty, so clients must accept a missing result.
     * Each element is cast to Plan; an element of another type throws ClassCastException, which
     * the calling operation reports as a fault.
     */
    private ObjList[] getMyPlans() throws Exception
    {
        debug("ifws.getMyPlans():ObjList[]");
        Object[] objList = getObjList(WFObjectListImpl.LIST_MY_PLANS);
        debug("ifws.getMyPlans:objList="+objList);
        if((objList == null) || (objList.length == 0))
            return null;

        int nLen = objList.length;
        debug("ifws.getMyPlans:len="+nLen);
        Plan pl[] = new Plan[nLen];
        ObjList ol[] = new ObjList[nLen];
        for(int i=0; i<nLen; i++)
        {
            pl[i] = (Plan)objList[i];
            debug("ifws.getMyPlans:pl="+pl[i].getName()+","+pl[i].getId());

            ObjList obj = new ObjList();
            obj.setName(pl[i].getName());
            obj.setId(pl[i].getId());
            ol[i] = obj;
        }
        return ol;
    }

    /**
     * Same mapping as getMyPlans, applied to the process instance list: each object is cast to
     * ProcessInstance and reduced to its name and id, and an empty list gives null.
     */
    private ObjList[] getMyProcesses() throws Exception
    {
        debug("ifws.getMyProcesses:ObjList[]");
        Object[] objList = getObjList(WFObjectListImpl.LIST_MY_PROCESSES);
        debug("ifws.getMyProcesses:objList="+objList);
        if((objList == null) || (objList.length == 0))
            return null;

        debug("ifws.getMyProcesses:len="+objList.length);
        ProcessInstance pi[] = new ProcessInstance[objList.length];
        ObjList ol[] = new ObjList[objList.length];
        for(int i=0; i<objList.length; i++)
        {
            pi[i] = (ProcessInstance)objList[i];
            debug("ifws.getMyProcesses:pp="+pi[i].getName()+","+pi[i].getId());

            ObjList obj = new ObjList();
            obj.setName(pi[i].getName());
            obj.setId(pi[i].getId());
            ol[i] = obj;
        }
        return ol;
    }

    /**
     * Same mapping applied to the work item list: each object is cast to WorkItem and reduced to
     * its name and id, and an empty list gives null.
     */
    private ObjList[] getMyWorkItems() throws Exception
    {
        debug("ifws.getMyWorkItems:ObjList[]");
        Object[] objList = getObjList(WFObjectListImpl.LIST_MY_WORK_ITEMS);
        debug("ifws.getMyWorkItems:objList="+objList);

        if((objList == null) || (objList.length == 0))
            return null;

        debug("ifws.getMyWorkItems:len="+objList.length);
        WorkItem wi[] = new WorkItem[objList.length];
        ObjList ol[] = new ObjList[objList.length];
        for(int i=0; i<objList.length; i++)
        {
            wi[i] = (WorkItem)objList[i];

            ObjList obj = new ObjList();
            obj.setName(wi[i].getName());
            obj.setId(wi[i].getId());
            ol[i] = obj;
            debug("ifws.getMyWorkItems:pl="+wi[i].getName()+","+wi[i].getId());
        }
        return ol;
    }

    /**
     * Opens the engine's object list for the given filter, reads all objects at once and closes it
     * in finally, so the list is released on success and failure alike. A read failure is logged
     * and rethrown; a close failure is only logged, so it never replaces the result or the
     * original exception.
     */
    private Object[] getObjList(int nFilter) throws Exception
    {
        debug("ifws.getObjList:Object[]");
        // A new list object is made per call and bound to the current session, so the session must
        // already be logged in.
        WFObjectList wfObjList = WFObjectFactory.getWFObjectList(wfSession);
        try
        {
            wfObjList.openList(nFilter);
            Object objList[] = wfObjList.getAllObjects();
            debug("ifws.getObjList:list contains "+objList.length+" objects.");
            return objList;
        }
        catch (Exception e)
        {
            logger.error("ifws.getItems:error retrieving list of objects:",e);
            throw e;
        }
        finally
        {
            try { wfObjList.closeList(); } catch (Exception ce) { logger.error("ifws.getObjList:closeList failed:",ce); }
        }
    }

    /**
     * Initialize the logger.
     */
    public void initializeLogger()
    {
        // BasicConfigurator.configure adds a console appender to the root logger each time it
        // runs, and the constructor calls this once per instance (one a request): only the first
        // adds it, so each line is logged once.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
            BasicConfigurator.configure();
		logger = Logger.getRootLogger();
		// The named logger passes its output up to the root logger's console appender, which is
		// why checking the root logger above is enough for output to appear.
		logger = Logger.getLogger(IFWebServicesImpl.class.getName());
    }

    /**
     * Gets an array of plans for the user in parameter
     * @param user as String
     * @param pw as String
     * @return a list of plans for the user
     */
    public ObjList[] getMyTemplateList(String user, String pw) throws RemoteException
    {
        debug("ifws.getMyPlans:ObjList[]");
        // Stays null when getMyPlans finds no plans, and that null is what the client receives.
        ObjList ola[] = null;

        try
        {
            // Login and listing share one try, so a rejected password and a failed list read both
            // reach the client as an AxisFault with the same fault string.
            login(user, pw);
            ola = getMyPlans();
        }
        catch (Exception e)
        {
            // The fault string names the user, and the detail carries the cause's message, which
            // may be null for exceptions built without one.
            AxisFault af = new AxisFault();
            af.setFaultString("Error retrieving template list for "+user+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            logger.error("ifws.getMyPlans",e);
            throw af;
        }
        finally
        {
            // logout runs even after a failure, and its own exceptions are logged and dropped so
            // they cannot replace the AxisFault thrown above.
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return ola;
    }

    /**
     * Starts a plan/template
     * @param user as String
     * @param pw as String
     * @param planID as long
     * @return a process id
     */
    public long startProcess(String user, String pw, long planID) throws RemoteException
    {
        debug("ifws.startProcess(user, password, planId):processId");
        // The -1 starting value is overwritten on success and every failure throws, so callers see
        // -1 only if the engine reports that id.
        long lProcID = -1;

        try
        {
            login(user, pw);
            // Builds a plan handle from the id, creates a new instance and starts it; the id
            // returned belongs to the new process instance, not the plan. For example, planID 12
            // producing instance 305 returns 305.
            Plan pl = new PlanImpl(planID, wfSession);
            ProcessInstance pi = pl.createProcessInstance();
            pi.start();
            lProcID = pi.getId();
            debug("ifws.startProcess:process "+planID+" started. ProcID="+lProcID);
        }
        catch (Exception e)
        {
            logger.error("ifws.startProcess:",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error starting a process for template ID "+planID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }

        return lProcID;
    }

    /**
     * Gets an array of processes for the user in parameter
     * @param user as String
     * @param pw as String
     * @return a list of processes for the user
     */
    public ObjList[] getMyProcessList(String user, String pw) throws RemoteException
    {
        debug("ifws.getMyProcesses(user, password):ObjList[]");
        // Stays null when the user has no processes.
        ObjList ol[] = null;
        try
        {
            login(user, pw);
            ol = getMyProcesses();
        }
        catch (Exception e)
        {
            AxisFault af = new AxisFault();
            af.setFaultString("Error retrieving process list for "+user+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            logger.error("ifws.getMyProcesses:",e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return ol;
    }

    /**
     * Gets an array of work items for the user in parameter
     * @param user as String
     * @param pw as String
     * @return a list of work items for the user
     */
    public ObjList[] getMyWorkItemList(String user, String pw) throws RemoteException
    {
        debug("ifws.getMyWorkItems(user, password):ObjList[]");
        // Stays null when the user has no work items.
        ObjList ol[] = null;
        try
        {
            login(user, pw);
            ol = getMyWorkItems();
        }
        catch (Exception e)
        {
            AxisFault af = new AxisFault();
            // Unlike the other operations, this fault string appends the exception itself after
            // the user name.
            af.setFaultString("Error retrieving workitem list for "+user+":"+e);
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            logger.error("ifws.getMyWorkItems:",e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return ol;
    }

    /**
     * Gets the next possible choices for a work item
     * @param user as String
     * @param pw as String
     * @param workItemID as long
     * @return an array of the next possible choices for a work item
     */
    public String[] getWorkItemChoices(String user, String pw, long workItemID) throws RemoteException
    {
        debug("ifws.getWorkItemChoices(user, password, workItemId):String[]");
        String[] straChoices = null;
        try
        {
            login(user, pw);
            // The work item handle is built from the id within the logged-in session, and its
            // choices array is returned as the engine gives it.
            WorkItem wi = new WorkItemImpl(workItemID, wfSession);
            straChoices = wi.getChoices();
            debug("ifws.getWorkItemChoices:got wi choices.");
        }
        catch (Exception e)
        {
            logger.error("ifws.getWorkItemChoices:",e);
            AxisFault af = new AxisFault();

            af.setFaultString("Error retrieving choices for workitem ID "+workItemID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try {logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return straChoices;
    }

    /**
     * Enables an user to select a choice
     * @param user as String
     * @param pw as String
     * @param workItemID as long
     * @param choice as String
     * @return true if the choice was successfully submitted
     */
    public boolean submitWorkItem(String user, String pw, long workItemID, String choice) throws RemoteException
    {
        debug("ifws.submitWorkItem(user, password, workItemId, choice):boolean");
        // Set to true only after makeChoice returns; every failure throws, so this method never
        // returns false.
        boolean bRet = false;
        try
        {
            login(user, pw);
            WorkItem wi = new WorkItemImpl(workItemID, wfSession);
            // The choice string is passed through unchanged, and the fault message names both the
            // work item id and the choice.
            wi.makeChoice(choice);
            bRet = true;
            debug("ifws.submitWorkItem:made choice.");
        }
        catch (Exception e)
        {
            logger.error("ifws.submitWorkItem:",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error submitting workitem ID "+workItemID+" with choice "+choice+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try {logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return bRet;
    }

    /**
     * Gets all user data items for a process
     * @param user as String
     * @param pw as String
     * @param processID as long
     * @return an array of all user data items for a process
     */
    public UdaStruct[] getUserData (String user, String pw, long processID) throws RemoteException
    {
        debug("ifws.getUserData(user, password, processId):UdaStruct[]");
        UdaStruct udas[] = null;

        try
        {
            login(user, pw);
            ProcessInstance pi = new ProcessInstanceImpl(processID, wfSession);

            logger.debug("ifws.getUserData:got PI("+processID+") "+pi.getName());
            // The process instance is cast to DataAccessor to read its data items; each one is
            // copied into a UdaStruct with its name, type and value, one per item and in the same
            // order.
            DataItemRef di[] = ((DataAccessor)pi).getDataItems();
            debug("ifws.getUserData:got DIs:size="+di.length);

            // An empty item list gives an empty array, not null as in the list operations.
            udas = new UdaStruct[di.length];
            for(int i=0; i<di.length; i++)
            {
                UdaStruct uda = new UdaStruct();
                uda.setName(di[i].getName());
                uda.setType(di[i].getType());
                uda.setValue(di[i].getValue());
                debug("ifws.getUserData:dataitem:"+di[i].getName()+"="+di[i].getValue()+","+di[i].getType());
                udas[i] = uda;
            }
            debug("ifws.getUserData:got data items.");
        }
        catch (Exception e)
        {
            AxisFault af = new AxisFault();
            af.setFaultString("Error retrieving data items for process ID "+processID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            logger.error("ifws.getUserData",e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }

        return udas;
    }

    /**
     * Adds a data item to a process
     * @param user as String
     * @param pw as String
     * @param processID as long
     * @param name as String
     * @param type as String
     * @param value as String
     * @return true if the operation is successful
     */
    public boolean addUserDataItem (String user, String pw, long processID, String name, String type, String value) throws RemoteException
    {
        debug("ifws.addUserDataItem(user, password, processId, name, type, value):boolean");
        // Set only after the edit is committed; every failure throws, so this method never returns
        // false.
        boolean bRet = false;
        try
        {
            login(user, pw);
            ProcessInstance pi = new ProcessInstanceImpl(processID, wfSession);
            // The add is bracketed by startStructuralEdit and commitStructuralEdit; if addDataItem
            // throws, the commit is not reached and the AxisFault is thrown instead.
            pi.startStructuralEdit();
            pi.addDataItem(name, type, value);
            pi.commitStructuralEdit();
            bRet = true;
        }
        catch (Exception e)
        {
            logger.error("ifws.addUserDataItem:error adding data:",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error adding a data item '"+name+"' to process "+processID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return bRet;
    }

    /**
     * Modifies a data item value for a process
     * @param user as String
     * @param pw as String
     * @param processID as long
     * @param name as String
     * @param value as String
     * @return true if the operation is successful
     */
    public boolean modifyUserDataItem(String user, String pw, long processID, String name, String value) throws RemoteException
    {
        debug("ifws.modifyUserDataItem(user, password, processId, name, value):boolean");
        // Returns false without editing when the process has no data items or none is called name;
        // returning inside the try still runs the finally logout.
        boolean bRet = false;

        try
        {
            login(user, pw);
            ProcessInstance pi = new ProcessInstanceImpl(processID, wfSession);

            debug("ifws.modifyUserDataItem:got PI("+processID+") "+pi.getName());
            // Each element is cast to DataItemRef below to read its name.
            DataItem di[] = ((DataAccessor)pi).getDataItems();
            debug("ifws.modifyUserDataItem:got DIs:size="+di.length);

            Properties props = null;
            if((di == null) || (di.length <= 0))
                return bRet;

            // props is replaced on every pass, so after the loop it holds an entry only if a pass
            // matched and broke out. Example: items a and b with name b: pass one leaves props
            // empty, pass two puts b and breaks, and only b is written. With name c no pass
            // matches, props ends empty, and false is returned.
            for(int i=0; i<di.length; i++)
            {
                props = new Properties();
                String diName = ((com.belnonex.iflow.model.workflow.DataItemRef)di[i]).getName();
                debug("ifws.modifyUserDataItem:item="+diName);
                String diValue = new String();
                // The comparison is exact and case-sensitive, and the first item with that name is
                // used.
                if(diName.equals(name))
                {
                    debug("ifws.modifyUserDataItem:item found for "+name);
                    diValue = value;
                    props.put(diName,diValue);
                    break;
                }
            }
            // props is non-null here because the check above guarantees the loop ran at least
            // once.
            if(props.isEmpty())
                return bRet;
            ((DataAccessor)pi).startEdit();
            // The value change is bracketed by startEdit and commitEdit, and setDataItemValues
            // receives only the one matched entry.
            pi.setDataItemValues(props);
            ((DataAccessor)pi).commitEdit();
            bRet = true;
        }
        catch(Exception e)
        {
            logger.error("ifws.modifyUserDataItem",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error modifying the data item "+name+" for process ID "+processID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return bRet;
    }

    /**
     * Gets an array of attachments already added to a process
     * @param user as String
     * @param pw as String
     * @param processID as long
     * @return an array of attachments already added to a process
     */
    public String[] getAttachmentList(String user, String pw, long processID) throws RemoteException
    {
        debug("ifws.getAttachmentList(user, password, processId):String[]");
        String strAttach[] = null;

        try
        {
            login(user, pw);
            ProcessInstance pi = new ProcessInstanceImpl(processID, wfSession);
            // Names are returned in the order getAttachments gives them, and a process with no
            // attachments gives an empty array.
            AttachmentRef ar[] = pi.getAttachments();
            strAttach = new String[ar.length];
            for(int i=0; i<ar.length; i++)
            {
                strAttach[i] = ar[i].getName();
            }
        }
        catch (Exception e)
        {
            logger.error("ifws.getAttachmentList",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error retrieving attachment list for process ID "+processID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return strAttach;
    }

    /**
     * Gets an attachment already added to a process
     * @param user as String
     * @param pw as String
     * @param processID as long
     * @param name as String
     * @return DataHandler for the process's attachment.
     */
    public DataHandler getAttachment(String user, String pw, long processID, String name) throws RemoteException
    {
        debug("ifws.getAttachment(user, password, processId, name):DataHandler");
        // Stays null when no attachment has the given name or the matching file is not a readable
        // regular file, and that null goes back to the client without a fault.
        DataHandler dh = null;

        try
        {
            login(user, pw);
            ProcessInstance pi = new ProcessInstanceImpl(processID, wfSession);
            AttachmentRef ar[] = pi.getAttachments();
            // The loop does not stop at a match, so if several attachments share the name, the
            // last readable one is returned.
            for(int i=0; i<ar.length; i++)
            {
                debug("ifws.getAttachments:comparing "+ar[i].getName()+" and "+name);

                if (ar[i].getName().equals(name))
                {
                    debug("ifws.getAttachments:match found for "+ar[i].getName());

                    // The attachment's stored path is opened as a local file, so the file must be
                    // on a file system this server can reach.
                    File cf = new File(ar[i].getPath());
                    if(cf.isFile() && cf.canRead())
                    {
                        String fname = null;
                        try {
                            // The canonical path resolves relative parts and links before the
                            // DataHandler is built on it.
                            fname = cf.getAbsoluteFile ().getCanonicalPath ();
                            debug("ifws.getAttachmentsfname="+fname);
                        } catch (IOException e){
                            logger.error("Could not find the attachment with name "+fname,e);
                        }

                        // FileDataSource reads the file only when a consumer opens the handler's
                        // stream, so the content is not read here.
                        dh = new DataHandler(new FileDataSource(new File(fname)));
                        // For a handler built on a FileDataSource, getName gives the file's name;
                        // it is only logged.
                        String recvdFile = dh.getName();
                        if (recvdFile == null)
                        {
                            logger.error("getAttachment:Could not get the file name.");
                        }
                        else
                        {

                            debug("getAttachment:got filename="+recvdFile);
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("getAttachments:getting attachments failed.",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error retrieving attachment "+name+" for process ID "+processID+".");
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return dh;
    }

    /**
     * Gets the state of a plan/template
     * @param user as String
     * @param pw as String
     * @param planID as long
     * @return a string representing the state of the plan/template
     */
    public String getTemplateState(String user, String pw, long planID) throws RemoteException
    {
        debug("ifws.getPlanState(user, password, planId):String");
        int nState = -1;
        String strState = new String();

        try
        {
            login(user, pw);
            Plan pl = new PlanImpl(planID, wfSession);
            nState = pl.getState();
            // Maps the plan's numeric state to its text name; a state outside the five cases
            // leaves the empty string, so clients get "" rather than a fault.
            switch(nState)
            {
                case Plan.DRAFT:
                    strState = "DRAFT";
                    break;
                case Plan.PUBLISHED:
                    strState = "PUBLISHED";
                    break;
                case Plan.PRIVATE:
                    strState = "PRIVATE";
                    break;
                case Plan.OBSOLETE:
                    strState = "OBSOLETE";
                    break;
                case Plan.DELETED:
                    strState = "DELETED";
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            logger.error("ifws.getPlanState:",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error getting state for template ID "+planID);
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try {logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return strState;
    }

    /**
     * Gets the state of a process instance
     * @param user as String
     * @param pw as String
     * @param processID as long
     * @return a string representing the state of a process
     */
    public String getProcessState(String user, String pw, long processID) throws RemoteException
    {
        debug("getProcessState(user, password, processId):String");
        int nState = -1;
        String strState = new String();
        ProcessInstance pi= null;

        try
        {
            login(user, pw);
            pi = new ProcessInstanceImpl(processID, wfSession);
            nState = pi.getState();
            // Same mapping for process states over four cases; any other value returns the empty
            // string.
            switch(nState)
            {
                case ProcessInstance.OPEN:
                    strState = "OPEN";
                    break;
                case ProcessInstance.CREATED:
                    strState = "CREATED";
                    break;
                case ProcessInstance.RUNNING:
                    strState = "RUNNING";
                    break;
                case ProcessInstance.CLOSED:
                    strState = "CLOSED";
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            logger.error("ifws.getProcessState:",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error getting state for process ID "+processID);
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try { logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return strState;
    }

    /**
     * Gets the state of a workitem
     * @param user as String
     * @param pw as String
     * @param workItemID as long
     * @return a string representing the state of the workitem
     */
    public String getWorkItemState(String user, String pw, long workItemID) throws RemoteException
    {
        debug("ifws.getWorkItemState(user, password, workItemId):String");
        int nState = -1;
        String strState = new String();

        try
        {
            login(user, pw);
            WorkItem wi = new WorkItemImpl(workItemID, wfSession);
            nState = wi.getState();
            // Same mapping for work item states; each case matches by value, whether written as a
            // named constant or a number, and any unlisted value returns the empty string.
            switch(nState){
                case WorkItem.INACTIVE:
                    strState = "INACTIVE";
                    break;
                case WorkItem.ACTIVE:
                    strState = "ACTIVE";
                    break;
                case 7:
                    strState = "UNASSIGNED";
                    break;
                case 5:
                    strState = "ASSIGNED";
                    break;
                case WorkItem.ACCEPTED:
                    strState = "ACCEPTED";
                    break;
                case WorkItem.DECLINED:
                    strState = "DECLINED";
                    break;
                case WorkItem.COMPLETED:
                    strState = "COMPLETED";
                    break;
                case 11:
                    strState = "WAITING_FOR_PROCESS";
                    break;
                case WorkItem.WAITING_FOR_SUB_PROCESS:
                    strState = "WAITING_FOR_SUB_PROCESS";
                    break;
                case WorkItem.READ:
                    strState = "READ";
                    break;
                case WorkItem.SUSPENDED:
                    strState = "SUSPENDED";
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            logger.error("ifws.getWorkItemState:",e);
            AxisFault af = new AxisFault();
            af.setFaultString("Error getting state for workitem ID "+workItemID);
            af.setFaultDetailString(e.getMessage());
            AxisFault.makeFault(e);
            throw af;
        }
        finally
        {
            try {logout(); } catch (Exception ee) { logger.error("ifws:logout failed"); }
        }
        return strState;
    }
}
