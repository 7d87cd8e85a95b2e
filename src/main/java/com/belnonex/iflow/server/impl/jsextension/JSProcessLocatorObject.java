/*
 * Lets a script find the process instances whose work items sit at one activity of one process
 * definition, optionally narrowed by UDA values. A script calls setProcDef first, which loads the
 * definition through the static svcs and builds the reverse lookup of UDA names. It then calls
 * setActDef and addCorrelationMap as needed, and finally locateProcessInstances. That call runs
 * getIterator to build the SQL criteria, FROM list and filter, then getProcessInstanceIds to page
 * through the rows and collect distinct ids. The cached definition, activity id, correlation map
 * and name lookup are shared instance state, so calling setProcDef after the other setup calls
 * still works, but it must come before locating.
 */
package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.IdlEnumToDBFieldName;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
  * The class encapsulates the functionality of locating process
  * instances.
  */
public class JSProcessLocatorObject extends ScriptableObject
{
    /**
     * Each correlated UDA after the first joins another copy of this table under alias "u" plus
     * its index, e.g. u1, u2.
     */
    private static final String UDA_VALUES_TBL_NAME = "udaValues";
    private static final String UDA_VALUES_TBL_ALIAS_PREFIX = "u";
    private static final String WORKITEM_UDA_VIEW_NAME = "WorkItemUdaListView";
    private static final String WORKITEM_VIEW_NAME = "WorkItemListView";
    private static final String ACTIVITY_INSTANCE_TBL_NAME = "ActivityInstance";

    /**
     * services
     */
    public static ServerEnvServices svcs = null;

    /**
     * correlation map
     */
    Hashtable       corrMap         = new Hashtable();

    /**
     * debug log
     */
    protected DebugLog dLog = new DebugLog("JSProcessLocatorObject");

    /**
     * Here we store the necessary items for us to locate the elements. aka,
     * caches them.
     */
    protected long  procDefId       = -1;
    /**
     * Stays -1 until setActDef; used both for the activity label lookup and the ActivityInstance
     * criterion.
     */
    long            actDefId        = -1;
    BaseProcessDefinitionIntf   procDef         = null;
    ProcessDefinitionStruct     procDefStruct   = null;
    /**
     * Maps the UDA names scripts use (the correlation map keys) back to the dataset element names;
     * built only in setProcDef, so correlations must not be resolved before that call.
     */
    private Hashtable udaNameReverseLookupMap;

    /**
     * constructor
     */
    public JSProcessLocatorObject(long procDefId, long actDefId) throws Exception
    {
        // The arguments are not stored; the ids are only set through setProcDef and setActDef.
        dLog.prn(2, "jsConstructor()");
    }

    public JSProcessLocatorObject()
    {
        dLog.prn(2, "JSProcessLocatorObject()");
    }

    /**
     * j/s constructor
     */
    public void jsConstructor(String procDefId, String actDefId) throws Exception
    {
        // Arguments are ignored here as well; scripts configure the object through the setter
        // functions.
        dLog.prn(2, "jsConstructor()");
    }

    /**
     * setup this object with process definition
     */
    public void jsFunction_setProcDef(String pdId) throws Exception
    {
        dLog.prn(2, "jsFunction_setProcDef(" + pdId + ")");
        // A non-numeric id fails here with NumberFormatException before any lookup happens.
        procDefId   = Long.parseLong(pdId);
        procDef     = locateProcessDefinition(pdId);
        procDefStruct = procDef.getAllDetails();
        // The dataset element names are gathered so the sanitizer can map script-safe names back
        // to them.
        String[] udaNames = new String[procDefStruct.dataset.elements.length];
        for(int i = 0;i < procDefStruct.dataset.elements.length;i++){
        	udaNames[i] = procDefStruct.dataset.elements[i].name;
        }
        udaNameReverseLookupMap = UdaNameSanitizer.getReverseLookup(udaNames);
        // Replaced so that later log lines carry the process definition id.
        dLog = new DebugLog("JSProcessLocatorObject:" + pdId + ":");
    }

    /**
     * setup this object with activity definition
     */
    public void jsFunction_setActDef(String adId) throws Exception
    {
        dLog.prn(2, "jsFunction_setActDef(" + adId + ")");
        actDefId    = Long.parseLong(adId);
    }

    /**
     * setup this object correlation map
     */
    public void jsFunction_addCorrelationMap(String udaName, String udaValue)
    {
        dLog.prn(2, "jsFunction_addCorrelationMap(udaName:" + udaName + ":, value:" + udaValue + ":");
        // Hashtable semantics: a repeated udaName replaces its earlier value, and a null name or
        // value throws NullPointerException.
        corrMap.put(udaName, udaValue);
    }

    /**
     * locate process instances
     */
    public Double[] jsFunction_locateProcessInstances() throws Exception
    {
        dLog.prn(2, "jsFunction_locateProcessInstances()");

        // Ids come back in Hashtable enumeration order, not sorted.
        Double[] piIds = getProcessInstanceIds();

        return(piIds);
    }

    // ---------------------------------------------Scriptable related methods-------------------------------

    /**
     * get class name
     */
    public String getClassName()
    {
        dLog.prn(2, "getClassName()");
        return("JSProcessLocatorObject");
    }

    /**
     * get property
     */
    public Object get(String udaName, Scriptable start)
    {
        dLog.prn(2, "get(Name " + udaName + ")");
        // Only adds trace logging; property storage is ScriptableObject's.
        return(super.get(udaName, start));
    }

    /**
     * set property
     */
    public void put(String udaName, Scriptable start, Object value)
    {
        super.put(udaName, start, value);
    }

    // ---------------------------------------------Helpers methods-----------------------------------------

    /**
     * locate process definition
     */
    protected BaseProcessDefinitionIntf locateProcessDefinition(String procDefId) throws ServerOperationFailed
    {
        try {
            long processDefinitionId = Long.parseLong(procDefId);

            // svcs is static and must be assigned before any instance locates a definition.
            return((BaseProcessDefinitionIntf)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, processDefinitionId, null));
        }
        catch(Exception e) {
            // Built and logged even when the caught exception is already a ServerOperationFailed,
            // which is rethrown unchanged; anything else becomes error 10410 carrying the id text.
            ServerOperationFailed sof = new ServerOperationFailed(10410, procDefId);
            dLog.prn(0, "locateProcessInstance: " + sof.getMessage());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
    }

    /**
     * Get element iterator
     */
    protected TWFElementIterator getElementIterator(String dbObjects, CriteriaStruct[] dbSelect, String[] dbProject, OrderByStruct[] dbOrderBy, TWFFilter filter) throws ServerOperationFailed
    {
        // Protected so a subclass can supply a different iterator source.
        return TransportFactory.createElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
    }

    /**
     * getUdaType
     */
    private int getUdaType(String udaName) throws ServerOperationFailed
    {
        dLog.prn(2, "getUdaType(" + udaName + ")");
        boolean exists = false;
        int type = -1;
        // An unknown script name yields null here, which matches no element and so ends in error
        // 19503.
        String unMangledName = (String) udaNameReverseLookupMap.get(udaName);

        // Check if uda exists and find the type.
        for(int i = 0; i < procDefStruct.dataset.elements.length; i++)
        {
            String name = new String(procDefStruct.dataset.elements[i].name);
            if ( name.equals(unMangledName))
            {
                exists = true;
                type = procDefStruct.dataset.elements[i].type;
                break;
            }
        }
        if (exists == false)
        {
            // The parameters are the name as the script gave it and the process definition label.
            ServerOperationFailed sof = new ServerOperationFailed(19503);
            sof.setParam(0, udaName);
            sof.setParam(1, procDefStruct.label);
            dLog.prn(0, "getUdaType: " + sof.toString());
            throw sof;
        }
        return type;
    }


    /**
     * locate activity label
     */
    private String getActivityLabel() throws Exception
    {
        dLog.prn(2, "getActivityLabel()");
        String activityLabel = null;

         // Reloads the definition details, replacing the copy cached by setProcDef.
         procDefStruct   = procDef.getAllDetails();
        for(int i = 0;i < procDefStruct.activityDefinitions.length;i++){
            if( procDefStruct.activityDefinitions[i].activityDefinitionId == actDefId ){
                activityLabel   = procDefStruct.activityDefinitions[i].label;
                break;
            }
        }
        // Null when no activity definition has actDefId.
        return(activityLabel);
    }

    /**
     * Get process instance list
     */
    private Double[] getProcessInstanceIds() throws Exception
    {
        dLog.prn(2, "getProcessInstanceIds()");

        TWFElementIterator iter = getIterator();

        Hashtable ht = new Hashtable();
        // Paging stops at the first short page. For 250 rows the fetches return 100, 100 and 50
        // rows; for exactly 200 rows a third, empty fetch is needed to stop.
        long fetchSize = 100;
        long fetchCount = 0;
        IteratorElement[] iterElems = null;
        do
        {
            iterElems = iter.getNextN((int) fetchSize);
            fetchCount = iterElems.length;
            for (int i=0;i<iterElems.length;i++)
            {
                // Column 0 is the single projected field, the process instance id, parsed from its
                // text form.
                Double procId = new Double(iterElems[i].values[0].value);
                // Several work items can share one process instance; keying the Hashtable by id
                // keeps each id once.
                ht.put(procId, procId);
                dLog.prn(2,"got process instance id : " + procId);
            }
        } while (fetchCount == fetchSize);

        Double[] procInstIds = new Double[ht.size()];
        Enumeration keys = ht.keys();
        int index = 0;
        while (keys.hasMoreElements())
        {
            procInstIds[index++] = (Double)keys.nextElement();
        }

        return(procInstIds);
    }

    /**
     * Builds the query for the work items of the current activity, correlated
     * by the uda values of the correlation map.
     */
    private TWFElementIterator getIterator() throws Exception
    {
        dLog.prn(2, "getIterator()");
        String viewName = WORKITEM_VIEW_NAME;   // Assume no uda corrmap.
        StringBuffer dbObjects = new StringBuffer();

        // With correlations, the UDA view is used so that the first UDA can be matched on the
        // view's own columns.
        if (corrMap.size() > 0)
        {

            viewName = WORKITEM_UDA_VIEW_NAME;
        }
        // The FROM list starts as "view, ActivityInstance"; the loop appends one udaValues alias
        // for each UDA after the first.
        dbObjects.append(viewName).append(", ").append(ACTIVITY_INSTANCE_TBL_NAME);

        TWFElementTypeEnum twfElemType = TWFElementTypeEnum.ListFieldsEnum;
        CriteriaStruct[] dbSelect = null;
        // state, label, process definition id, activity definition id, activity instance join
        int whereClauseElementCnt = 5;
        // 2 for the first uda (name, value), 3 for each further uda (name, value, process instance join)
        if (corrMap.size() > 0)
        {
            // For three correlations: 5 + 2 + (3 - 1) * 3 = 13 criteria, which the loop below
            // fills exactly.
            whereClauseElementCnt += 2 + (corrMap.size() - 1) * 3;
        }
        dbSelect = new CriteriaStruct[whereClauseElementCnt];
        dbSelect[0] = new CriteriaStruct();
        // Work items in the Voted state are excluded.
        dbSelect[0].field         = getFieldName(twfElemType, ListFieldsEnum.LfWorkItemState.value());
        dbSelect[0].sqlOperator   = "!=";
        dbSelect[0].value         = Integer.toString(WorkItemStatesEnum.Voted.value());

        dbSelect[1] = new CriteriaStruct();
        dbSelect[1].field         = getFieldName(twfElemType, ListFieldsEnum.LfWorkItemLabel.value());
        dbSelect[1].sqlOperator   = "=";
        // getActivityLabel returns null when no activity definition has actDefId. The label is
        // placed in quotes with its single quotes doubled.
        dbSelect[1].value         = new StringBuffer().append("'").append(escapeSqlLiteral(getActivityLabel())).append("'").toString();

        dbSelect[2] = new CriteriaStruct();
        dbSelect[2].field         = getFieldName(twfElemType, ListFieldsEnum.LfProcessDefinitionId.value());
        dbSelect[2].sqlOperator   = "=";
        dbSelect[2].value         = new Long(procDefId).toString();

        // we need activityDefinitionId info. To obtain this, we need to
        // join WorkItemList to ActivityInstance table
        dbSelect[3] = new CriteriaStruct();
        dbSelect[3].field         = "ActivityInstance.activityDefinitionId";
        dbSelect[3].sqlOperator   = "=";
        dbSelect[3].value         = new Long(actDefId).toString();

        dbSelect[4] = new CriteriaStruct();
        dbSelect[4].field         = getFieldName(twfElemType, ListFieldsEnum.LfWorkItemActivityInstanceId.value());
        dbSelect[4].sqlOperator   = "=";
        // The value is a column name, not a literal, so this criterion acts as the join between
        // the work item view and ActivityInstance.
        dbSelect[4].value         = "ActivityInstance.activityInstanceId";

        Enumeration keys = corrMap.keys();
        int udaCnt = 0;
        StringBuffer sb = new StringBuffer(UDA_VALUES_TBL_ALIAS_PREFIX);
        // The index i is advanced inside the body: two slots for the first UDA, three for each
        // later one.
        for (int i = 5; keys.hasMoreElements(); )
        {
            String udaName = (String) keys.nextElement();
            String unMangledUdaName = (String) udaNameReverseLookupMap.get(udaName);
            dbSelect[i] = new CriteriaStruct();
            if (udaCnt == 0)
            {
                // The first UDA is matched on the UDA view's own name column, so it needs no extra
                // table.
                dbSelect[i].field = new StringBuffer().append(WORKITEM_UDA_VIEW_NAME).append(".").append(getFieldName(twfElemType, ListFieldsEnum.LfUdaName.value())).toString();
            }
            else
            {
                // The buffer is cut back to "u" before the alias number is added. With udaCnt 2
                // this gives the field "u2.udaName" and adds ", udaValues u2" to the FROM list.
                sb.setLength(UDA_VALUES_TBL_ALIAS_PREFIX.length());
                sb.append(udaCnt).append(".").append("udaName");

                dbSelect[i].field = sb.toString();
                dbObjects.append(", ").append(UDA_VALUES_TBL_NAME).append(" ");
                dbObjects.append(UDA_VALUES_TBL_ALIAS_PREFIX).append(udaCnt);
            }
            dbSelect[i].sqlOperator   = "=";
            // The comparison uses the defined (unmangled) name, not the name the script used.
            dbSelect[i].value         = new StringBuffer().append("'").append(unMangledUdaName).append("'").toString();

            dbSelect[++i] = new CriteriaStruct();
            // Throws error 19503 when the name is not in the definition's dataset.
            int udaType = getUdaType(udaName);
            if (udaCnt == 0)
            {
                // The value column is picked by the UDA type from the list fields.
                dbSelect[i].field = getFieldName(twfElemType,ListFieldsEnum.getUdaValueColumnFromType(udaType));
            }
            else
            {
                sb.setLength(UDA_VALUES_TBL_ALIAS_PREFIX.length());
                sb.append(udaCnt).append(".");
                sb.append(getUdaValueColumnFromTypeInUdaValuesTbl(udaType));
                dbSelect[i].field = sb.toString();
            }
            dbSelect[i].sqlOperator   = "=";

            // String and date types are compared as quoted literals
            if ((udaType == 1)||(udaType == 8) || (udaType == 9) )
            {
                // Single quotes in the value are doubled before quoting.
                dbSelect[i].value = new StringBuffer().append("'").append(escapeSqlLiteral((String)corrMap.get(udaName))).append("'").toString();
            }
            else
            {
                // For example, "42" stays 42, "TRUE" stays TRUE, and "abc" becomes 'abc'.
                dbSelect[i].value = numericSqlLiteral((String)corrMap.get(udaName));
            }

            if (udaCnt > 0)
            {
                dbSelect[++i] = new CriteriaStruct();
                // Ties this alias row to the same process instance as the view row, e.g. against
                // "u1.processInstanceId", so that all UDA conditions apply to one instance.
                dbSelect[i].field         = new StringBuffer().append(WORKITEM_UDA_VIEW_NAME).append(".").append(getFieldName(twfElemType,ListFieldsEnum.LfProcessInstanceId.value())).toString();
                dbSelect[i].sqlOperator   = "=";
                sb.setLength(UDA_VALUES_TBL_ALIAS_PREFIX.length());
                sb.append(udaCnt).append(".").append("processInstanceId");
                dbSelect[i].value = sb.toString();
            }
            // Moves i past the last slot written for this UDA, ready for the next key.
            ++i;
            ++udaCnt;
        }

        if (DebugLog.TRACE_INF)
            for(int i = 0;i < dbSelect.length;i++){
                dLog.prn(2, "dbSelect[i] = " + dbSelect[i].toString());
            }

        String dbProject[] = new String[1];
        // Retrieving Process Instance Id list
        dbProject[0] = new StringBuffer().append(viewName).append(".").append(getFieldName(twfElemType, ListFieldsEnum.LfProcessInstanceId.value())).toString();
        dLog.prn(2, "dbProject[0] = " + dbProject[0]);

        OrderByStruct dbOrderBy[] = new OrderByStruct[0];

        // The filter repeats only the state, label and process definition criteria, taking their
        // values from dbSelect. The activity and correlation criteria appear only in dbSelect.
        TWFFilter filter = new TWFFilter();
        filter.select = new SelectElement[3];
        filter.select[0] = new SelectElement();
        filter.select[0].fieldId = 16;
        filter.select[0].operation = "!=";
        filter.select[0].value = dbSelect[0].value;
        filter.select[1] = new SelectElement();
        filter.select[1].fieldId = 19;
        filter.select[1].operation = "=";
        filter.select[1].value = dbSelect[1].value;
        filter.select[2] = new SelectElement();
        filter.select[2].fieldId = 0;
        filter.select[2].operation = dbSelect[2].sqlOperator;
        filter.select[2].value = dbSelect[2].value;
        filter.project = new int[1];
        filter.project[0] = ListFieldsEnum.LfProcessInstanceId.value();
        filter.orderBy = new OrderByElement[0];
        // The iterator receives both the raw SQL parts and the filter.
        return getElementIterator(dbObjects.toString(), dbSelect, dbProject, dbOrderBy, filter);
    }

    // -------------------Helper functions.--------------------------------------

    /**
     * Maps a list field enum to its database field name.
     */
    protected String getFieldName(TWFElementTypeEnum elementTypeEnum, int fieldEnum) throws ServerOperationFailed
    {
        return(IdlEnumToDBFieldName.getFieldName(elementTypeEnum, fieldEnum));
    }

    /**
     * Maps a uda type to its value column in the udaValues table.
     */
    private String getUdaValueColumnFromTypeInUdaValuesTbl(int udaType)
    {
        // Types 1 and 8 share stringValue, and 4 and 9 share longValue; any other type returns
        // null.
        switch (udaType)
        {
        case 0:
            return ("booleanValue");
        case 1:
            return ("stringValue");
        case 2:
            return ("intValue");
        case 3:
            return ("floatValue");
        case 8:
            return ("stringValue");
        case 9:
            return ("longValue");
        case 4:
        	return ("longValue");
        }
        return(null);
    }

    /**
     * Doubles single quotes so the value stays inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value)
    {
        // Null passes through. Otherwise, for example, "O'Brien" becomes "O''Brien".
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    /**
     * Returns numbers and boolean keywords as they are; any other value is
     * returned as a quoted SQL literal.
     */
    private static String numericSqlLiteral(String value)
    {
        if (value == null)
            return null;
        try
        {
            // Any text BigDecimal can parse, such as "-1.5" or "1e3", is returned unchanged.
            new BigDecimal(value);
            return value;
        }
        catch (NumberFormatException e)
        {
            // not a plain number
        }
        // The check ignores case, and the keyword keeps its original case.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
            return value;
        // Everything else is quoted and escaped, so "a'b" becomes 'a''b'.
        return new StringBuffer().append("'").append(escapeSqlLiteral(value)).append("'").toString();
    }
}
