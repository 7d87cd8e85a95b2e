package com.belnonex.iflowqa.testperf;

import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

/**
 * The starting user's part of a load-test session (PerformMain): starts process instances of its
 * plan, one every thinkTime seconds, and logs each start's response time as LogAnalysis reads it.
 */
public class StartProcesses {

    private WFSession _wfsession;
    private String _userName;
    private long _templateId;
    private long _thinkTime;
    private long _totalProcesses;
    private int _activityCount;
    private LogHandler _lh;

    public StartProcesses(String userName, WFSession wfsession, long templateId, LogHandler lh
        , long thinkTime, long totalProcesses, int activityCount) {

        this._userName = userName;
        this._wfsession = wfsession;
        this._templateId = templateId;
        this._lh = lh;
        this._thinkTime = thinkTime;
        this._totalProcesses = totalProcesses;
        this._activityCount = activityCount;
    }

    /**
     * Starts the session's processes and returns the running total of this user's activities;
     * a failed start is logged and ends the session's starts.
     */
    public int createProcess() {

        int counter = 0;
        float resp_sum = 0;

        while (counter < this._totalProcesses) {
            try {
                long resp_strt = System.currentTimeMillis();
                ProcessInstance pi = WFObjectFactory.createProcessInstance(this._templateId, this._wfsession);
                pi.start();
                counter++;
                float resp_tot = (float)(System.currentTimeMillis() - resp_strt) / (float)1000.0;
                resp_sum = resp_sum + resp_tot;
                this._lh.print(this._userName + " process " + (this._activityCount + counter)
                                + " pid=" + pi.getId() + " started -\t" + resp_tot + " sec.");
                Thread.sleep(this._thinkTime * 1000);
            } catch (Exception e) {
                this._lh.print(this._userName + " template " + this._templateId + " " + e.toString());
                e.printStackTrace();
                break;
            }
        }

        this._activityCount = this._activityCount + counter;
        this._lh.print(this._userName + " " + counter + " processes have been started"
            + " - Avg response time: " + (counter > 0 ? (resp_sum/(float)counter) : 0.0f) + " sec.");
        return this._activityCount;
    }
}
