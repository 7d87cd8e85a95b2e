package com.belnonex.iflow.server.impl.instancesimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class TWFProcessInstanceImpl implements TWFProcessInstance,TWFElement,Serializable {

    private DebugLog dLog;
    private PIAccessController ac;

    /**
     ** Returns the priority of this process instance, or -1 if no transaction is available.
     */
    public int getProcessPriority() {

        if(DebugLog.TRACE_INF){dLog.prn("getProcessPriority()");};
        ProcessInstanceTxn txn = null;

        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp()) == null)
        {
            // A missing transaction is logged, not thrown, so callers must treat -1 as failure.
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessPriority: " + sof);
            return -1;
        } // if
        return txn.procInstStruct.priority;
    } // getProcessPriority()


    /**
     ** Returns the unique identifier for this process instance's definition object,
     ** or -1 if no transaction is available.
     */
    public long getProcessDefinitionId() {

        if(DebugLog.TRACE_INF){dLog.prn("getProcessDefinitionId()");};
        ProcessInstanceTxn txn = null;

        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp()) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessDefinitionId: " + sof);
            return -1;
        } // if
        return txn.procInstStruct.processDefinitionId;
    } // getProcessDefinitionId()


    /**
     ** Returns the name of the agent who initiated the process.
     */
    public String getProcessInitiator() {

        if(DebugLog.TRACE_INF){dLog.prn("getProcessInitiator()");};
        ProcessInstanceTxn txn = null;

        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp()) == null)
        {
            // Here an empty string marks the failure.
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessInitiator: " + sof);
            return "";
        } // if
        return txn.procInstStruct.initiator;
    } // getProcessInitiator()


    // Helper method: returns the entries of roleScriptList that also appear (ignoring case) in roleList.
    private String[] getRoleNRoleScriptIntersection(String[] roleList,String[] roleScriptList) throws ServerOperationFailed {

        if(DebugLog.TRACE_INF){dLog.prn("getRoleNRoleScriptIntersection()");};

        Vector foundList = new Vector();
        for(int i=0;i<roleScriptList.length;i++) {
            for(int j=0; j<roleList.length; j++) {
                // Matching ignores case, but the result keeps roleScriptList's spelling and order.
                // The break stops one entry being added twice when roleList holds case variants of
                // it. Duplicates within roleScriptList are kept.
                if(roleScriptList[i].equalsIgnoreCase(roleList[j])) {
                    foundList.addElement(roleScriptList[i]);
                    break;
                } // if
            } // for(int j=0; j<roleList.length; j++)
        } // for(int i=0;i<roleScriptList.length;i++)

        // Process foundList
        int numFound = foundList.size();
        String[] intersectionList = new String[numFound];
        for(int i=0;i<numFound;i++) {
            intersectionList[i] = new String((String)foundList.elementAt(i));
        } // for(int i=0;i<numFound;i++)

        // Return result
        return intersectionList;
    } // getRoleNRoleScriptIntersection(String[] roleList,String[] roleScriptList) throws ServerOperationFailed {


    // Converts a formatted date-time or a millisecond value to milliseconds as text;
    // a null value yields the current time.
    private String getTimeForDateType(String value) throws ServerOperationFailed{
        Date d = null;
        if(value != null){

            try{
                // The date-time form is tried first and follows the server's default locale, so
                // the same text can parse on one server and fail on another.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,Locale.getDefault());
                d = df.parse(value);
            }catch(ParseException e){
                try{
                    // Only text that fails the date-time parse reaches here; a plain number such
                    // as "1000" is read as milliseconds since the epoch.
                    long l = Long.parseLong(value);
                    d = new Date(l);
                }catch(Exception e1){
                    // Text in neither form is rejected, not defaulted; the message carries the
                    // value given.
                    throw new ServerOperationFailed(18097, " value = "+value+e1);
                }
            }
        }

        // A non-null value always sets d or throws, so the current time is used only for null
        // input.
        if(d != null){
            return String.valueOf(d.getTime());
        }else{
            return String.valueOf(System.currentTimeMillis());
        }
    }
}
