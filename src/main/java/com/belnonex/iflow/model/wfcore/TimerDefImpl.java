/*
 * Holds a timer definition's name, description, time, type code and ordered actions, and converts
 * it to and from the server's timer private data XML. toTimerData builds a ProcessTimer or an
 * ActivityTimer, with the type and time in its time spec and one task spec per action in add
 * order. fromTimerData parses the XML back and takes the id, label and description from its
 * arguments, because the XML carries none of them.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.ProcessTimer;
import com.belnonex.iflow.common.server.privatedata.timers.Timer;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;
import java.util.Vector;

/**
 * A timer definition; its type is the server's TimerTimeSpecEnum value (0 relative,
 * 1 absolute, 2 periodic, 3 business periodic, 4 business relative), its time the data item
 * or value the server reads the time from. It travels as the server's timer private data XML.
 */
public class TimerDefImpl implements TimerDef
{
    /**
     * Stays -1 for a definition built here; only fromTimerData sets the server's id.
     */
    long id = -1;
    String name, description, time;
    int type;
    boolean isDueDate;
    Vector actions = new Vector();

    public TimerDefImpl(int type)
    {
        this.type = type;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String desc) { description = desc; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public void addTimerAction(TimerAction action)
    {
        actions.addElement(action);
    }

    /**
     * Returns a fresh array each call, so changing the array leaves the definition's own list as
     * it was.
     */
    public TimerAction[] getTimerActions()
    {
        TimerAction[] list = new TimerAction[actions.size()];
        actions.copyInto(list);
        return list;
    }

    /** The server's timer data: a ProcessTimer or an ActivityTimer. */
    String toTimerData(boolean activity) throws PrivateDataException
    {
        // The name, description and id are not written into the timer; only the time spec and the
        // tasks are.
        Timer t = activity ? new ActivityTimer() : new ProcessTimer();
        t.timeSpec = new TimerTimeSpec();
        t.timeSpec.timerType = type;
        t.timeSpec.timeField = time;
        t.tasks = new Object[actions.size()];
        for (int i = 0; i < t.tasks.length; i++)
            t.tasks[i] = ((TimerActionImpl) actions.elementAt(i)).toTaskSpec();
        return Timer.convertToXML(t);
    }

    static TimerDefImpl fromTimerData(long id, String label, String description, String data) throws PrivateDataException
    {
        Timer t = (Timer) PrivateDataXML.fromXML(data);
        // A timer without a time spec gives type 0 and a null time.
        TimerDefImpl td = new TimerDefImpl(t.timeSpec == null ? 0 : t.timeSpec.timerType);
        td.id = id;
        td.name = label;
        td.description = description;
        td.time = t.timeSpec == null ? null : t.timeSpec.timeField;
        for (int i = 0; i < t.tasks.length; i++)
            td.actions.addElement(TimerActionImpl.fromTaskSpec(t.tasks[i]));
        return td;
    }
}
