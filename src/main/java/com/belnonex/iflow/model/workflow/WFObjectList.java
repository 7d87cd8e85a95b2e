package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.util.ModelException;

/**
 * A list of plans, process instances or work items read from the server. Lists are numbered
 * (see the LIST_ constants of WFObjectListImpl); filters narrow them before they are opened.
 */
public interface WFObjectList
{
    public void addFilter(int field, String operator, String value) throws ModelException;

    public void openList(int listType) throws ModelException;

    public void openBatchedList(int listType) throws ModelException;

    public Object[] getAllObjects() throws ModelException;

    public Object[] getNextBatch(int count) throws ModelException;

    public Object[] getNextBatch(long start, int count) throws ModelException;

    public void closeList() throws ModelException;

    public void openListWithNotification(int listType, WFObjectListListener listener) throws ModelException;

    public void closeListWithNotification(WFObjectListListener listener) throws ModelException;
}
