package com.belnonex.iflow.common;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * An in-flight edit of a process instance: the edited definition and instance, what changed,
 * and the map from old to new timer definition ids. ProcDefModificationState 2 means the
 * definition itself was changed.
 */
public class ProcessEditStruct implements Serializable
{
    public ProcessDefinitionStruct procDefStruct;
    public ProcessInstanceStruct procInstStruct;
    public int ProcDefModificationState;
    public ActDeactState[] actDeactState = new ActDeactState[0];
    public long[] deletedActivityId = new long[0];
    public long[] modifiedActivityId = new long[0];
    public Hashtable timerIdMap = new Hashtable();
    public Hashtable attachments;
    public boolean dataSetModified;
    public boolean processStructureModified;

    public ProcessEditStruct()
    {
    }

    /** An activity instance the edit activates or completes: the event code and type to post to it. */
    public static class ActDeactState implements Serializable
    {
        public long actInstId;
        public int state;
        public String eventType;
    }
}
