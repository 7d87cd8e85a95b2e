package com.belnonex.iflow.filelistener;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.model.workflow.TriggerResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Polls one directory. A file is passed to the handler once its size has stayed the same for at
 * least stableTime ms across scans. It is then deleted or moved as set in OnSuccess or OnError.
 */
public class DirectoryHandler extends TimerTask
{
    DirectoryConf dirConf = null;
    //<String(file name), FileWatchInfo>
    Map watchedFilesList = Collections.synchronizedMap(new HashMap());
    DebugLog dLog = null;
    boolean isClusterServer = false;
    private static final String RENAME_FILE_DATE_FMT = "yyyy_MM_dd_HH_mm_ss_SSS";
    /**
     * Marks a file claimed by a cluster member. getOrderedFileNames skips names that start with
     * it.
     */
    private static final String LOCKE_IDENTIFIER = "__"; //added before a file name when in cluster mode 
    /**
     * Created on first move. It is only used from run() on this handler's timer thread.
     */
    private SimpleDateFormat dateFormatter = null;
    private FileHandlerIntf trigHandler;
    private Timer timer;

    public DirectoryHandler(DirectoryConf dirConf,FileHandlerIntf hndlr,boolean isClusterServer)
    {
        this.isClusterServer = isClusterServer;
        this.dirConf = dirConf;
        // A null dirPath makes new File throw NullPointerException here.
        dLog = new DebugLog("DirectoryHandler[" + new File(dirConf.dirPath).getPath() + "]");
       trigHandler = hndlr;
    }

    public void run()
    {	    
	    try
	    {    
    	    // One timestamp per scan, so every file in the scan is measured against the same
    	    // instant.
    	    long currentTimeStamp = System.currentTimeMillis();

    	    File dir = new File(dirConf.dirPath);

    	    // Do prioritization of file processing by ordering by the last modified time..
    	    String[] fileNames = getOrderedFileNames(dir);

    	    dir = null;

    	    FileWatchInfo fwi = null;

    	    // Do a scan of all the files in this directory
    	    for(int i=0; i< fileNames.length; i++)
    	    {
    	        if(DebugLog.TRACE_INF) dLog.prn("Watching file : " + fileNames[i]);
    	    
    	        File file = new File(dirConf.dirPath,fileNames[i]);
    	        if(!file.isDirectory())
    	        {
    	            fwi =(FileWatchInfo)(watchedFilesList.get(fileNames[i])); 

    	            // The first sighting only records size and time, so a file is never dispatched
    	            // in the scan that finds it. Example: with scanInterval 5000 and stableTime
    	            // 12000, a file first seen at 0 and left unchanged is dispatched at the scan
    	            // at 15000.
    	            if(fwi == null) // brand new file
    	            {
                        fwi = new FileWatchInfo();
    	                fwi.fileName = fileNames[i];
    	                fwi.fileSize = file.length();
    	                fwi.lastSizeRecordedTime = currentTimeStamp;
    	                watchedFilesList.put(fileNames[i], fwi);
    	            }
    	            else
    	            {
                        // If file not already dispatched for processing
                        if(!fwi.dispatchedForProcessing)
                        {                            
        	                // if its size has changed since the last scan
                            if(fwi.fileSize != file.length())
        	                {
    	                        fwi.lastSizeRecordedTime = currentTimeStamp;
    	                        fwi.fileSize = file.length();
        	                }
    	                    else
    	                    {
                                // It has stayed unchanged for a long time..
    	                        // Trigger it to be processed..
                                if(currentTimeStamp - fwi.lastSizeRecordedTime >= dirConf.stableTime)
                                {
                                    if(DebugLog.TRACE_INF) 
                                        dLog.prn("File ready for processing : " + fileNames[i]);
                                    dLog.prn(2, "File ready for processing : " + fileNames[i]);
                                    file = null;

                                    // Set before the cluster rename. If the rename fails, the
                                    // entry is dropped so the name is watched afresh next scan.
                                    fwi.dispatchedForProcessing = true;

                                    File f = new File(dirConf.dirPath,fileNames[i]);                                
                                    // Here's how the file renaming works.. 
                                    // - The name of the file is prepended with LOCKE_IDENTIFIER
                                    //   So .... "NameOfTheFile.txt" => "__NameOfTheFile.txt"
                                    // - This gets done so that when two servers in cluster mode try to 
                                    //   pick up the same file.. only one of them should be able to succeed
                                    // - If the rename fails, the file is skipped.
                                    // - If the file no longer exists, it is removed from the watch list.
                                    // - getOrderedFileNames does not queue up the file for processing
                                    //   if it starts with "__" in case of a cluster environment..
                                    if(isClusterServer) 
                                    {
                                        // Check if file still exists before renaming..
                                        if(!f.exists())
                                        {
                                            watchedFilesList.remove(fileNames[i]);
                                            continue;
                                        }
                                        String newName = LOCKE_IDENTIFIER +fileNames[i];
                                        File dest = new File(dirConf.dirPath, newName);
                                        // Once one server renames the file, the original name no
                                        // longer exists. Any other server's rename returns false
                                        // and it moves on.
                                        if(f.renameTo(dest) == false)
                                        {
                                            watchedFilesList.remove(fileNames[i]);
                                            continue;
                                        }
                                        else 
                                        {
                                            f = dest;
                                            watchedFilesList.remove(fileNames[i]);
                                            // Re-keyed under the prefixed name, which is what
                                            // handlePostProcessing removes via
                                            // processedFile.getName().
                                            watchedFilesList.put(f.getName(), fwi);
                                        }
                                    }
                                    
                                    // Runs on the timer thread. With scheduleAtFixedRate, a slow
                                    // handler causes the delayed scans to run back to back
                                    // afterwards.
                                    TriggerResult rslt = trigHandler.processFile(f.getAbsolutePath());

                                    // In cluster mode this path is the renamed, prefixed file.
                                    if(rslt.succeeded())
                                    {
                                        success(f.getAbsolutePath());
                                    }
                                    else
                                    {
                                        error(f.getAbsolutePath());
                                        if(rslt.wasEventParseError())
                                            dLog.prn(0,
                                                "Failed to load file into eventData JavaScript object, file : " +
                                                f.getAbsolutePath());
                                        if(rslt.wasTriggerEvaluationError())
                                            dLog.prn(0,
                                                "One or more Trigger Definitions failed on this event data, file : " +
                                                f.getAbsolutePath());
                                    }
                                    dLog.prn(-1, "File processing Completed : " + fileNames[i]);

                                    // Now that we know which processes were started by this event.. log that information                            
                                    long[] piids = rslt.getStartedProcessInstanceIds();
                                    dLog.prn(-1, "File caused " + piids.length + " processes to be started.");                            
                                    if(piids.length > 0)
                                    {
                                        dLog.prn(-1, "Processes Started:");
                                        for(int k=0; k< piids.length; k++)
                                        {
                                            dLog.prn(-1, "" + piids[k]);
                                        }
                                    }

                                    // Now that we know what choices were made by this event.. log that information                            
                                    TriggerResult.TriggerChoiceMade[] choices = rslt.getChoicesMade();
                                    dLog.prn(-1, "File caused " + choices.length + 
                                        " choices to be made on existing processes.");
                                    if(choices.length > 0)
                                    {
                                        dLog.prn(-1, "Choices Made:");
                                        for(int k=0; k< choices.length; k++)
                                        {
                                            dLog.prn(-1, choices[k].toString());
                                        }        
                                    }
                                }
    	                    }                            
                        }
    	            }
                }
            }
	    }
	    catch(Throwable t)
	    {
		dLog.prn(0, "DirectoryHandler run() Exception!");
		dLog.prn(0, t);
	    }
    }


    public String[] getOrderedFileNames(File dir)
    {
        // list() returns null if the path is missing or not a directory. The loop then throws, and
        // run() logs it.
        String[] fileList = dir.list();
        long fileLastModifiedTime = 0;
        FileWatchInfo fwi = null;
        Vector orderedList = new Vector(); 
        File file = null;
        for(int i=0; i< fileList.length; i++)
        {                 
            file = new File(dirConf.dirPath,fileList[i]);
            if(!(file.isDirectory())) // Avoid any inner directories
            {
                // In a cluster setup, files starting with LOCKE_IDENTIFIER
                // have already been picked up by a server, so ignore them
                if(isClusterServer && fileList[i].startsWith(LOCKE_IDENTIFIER))
                {
                    continue;
                }
                
                // lastSizeRecordedTime is reused here to hold the modification time for sorting.
                fileLastModifiedTime = file.lastModified();

                // Find the first entry modified later than this file
                int j=0;    
                fwi = null;
                // Insertion sort by ascending modification time. A new entry goes before the first
                // later one, so equal times keep listing order. Example: times 30, 10, 20 give
                // [30], [10,30], [10,20,30].
                for(j=0; j< orderedList.size(); j++)
                {
                    fwi = (FileWatchInfo)(orderedList.elementAt(j));
                    if(fwi.lastSizeRecordedTime > fileLastModifiedTime)
                    {
                        break;
                    }
                }

                fwi = new FileWatchInfo();
                fwi.fileName = fileList[i];
                fwi.lastSizeRecordedTime = fileLastModifiedTime;
    	        orderedList.insertElementAt(fwi, j);
            }
        }

        String[] orderedNamesList = new String[orderedList.size()];
        for(int i=0; i<orderedList.size(); i++)
        {
            orderedNamesList[i] = ((FileWatchInfo)(orderedList.elementAt(i))).fileName;
        }
        return orderedNamesList;
    }

    public void startTimer()
    {
        if(DebugLog.TRACE_INF) dLog.prn("startTimer()");
        // Each handler gets its own Timer thread.
        timer = new Timer();
        // Initial Scan wait same amt of time as interval between scans
        timer.scheduleAtFixedRate(this, dirConf.scanInterval, dirConf.scanInterval);
    }

    private void handlePostProcessing(String fileName, PostProcessingConf ppc)
    {
        if(DebugLog.TRACE_INF) dLog.prn("handlePostProcessing(" + ppc + ")");
        // A missing OnSuccess/OnError leaves ppc null. The resulting NullPointerException is not
        // caught here and reaches run().
        try
        {
            File processedFile = new File(fileName);
            boolean result = false;

            // Delete takes precedence. Without Delete, moveFileToDir is used even when null, and
            // File(null, name) then resolves the name against the working directory.
            if(ppc.deleteFile)
            {
                if(DebugLog.TRACE_INF) dLog.prn("deleting file.");
                result = processedFile.delete();
            }
            else
            {
                if(DebugLog.TRACE_INF) dLog.prn("moving file to directory : " + ppc.moveFileToDir);
                if(dateFormatter == null)
                    dateFormatter = new SimpleDateFormat(RENAME_FILE_DATE_FMT);

                StringBuffer newFileNameSb = new StringBuffer(processedFile.getName());
                // Appends "." plus the timestamp, so repeated names do not collide in the target
                // directory unless they land in the same millisecond.
                newFileNameSb.append(".").append(dateFormatter.format(new Date()));

                File newFile = new File(ppc.moveFileToDir, newFileNameSb.toString());
                // renameTo returns false rather than throwing, for example when the target
                // directory does not exist.
                result = processedFile.renameTo(newFile);
            }

            // On failure the entry stays flagged in the map, so the file is not retried.
            if(result) // Successfully deleted or moved the file.. so can remove from fileList
            {
                watchedFilesList.remove(processedFile.getName());
            }
            else
            {
                dLog.prn(0, "Post processing failed for file : " + fileName);                    
            }
        }
        catch(SecurityException se)
        {
            dLog.prn(0, "File post processing failed for file : " + fileName);                       
            dLog.prn(se);
        }
    }


    private void success(String fileName)
    {
        if(DebugLog.TRACE_INF) dLog.prn("success(" + fileName + ")");
        handlePostProcessing(fileName, dirConf.onSuccess);
    }

    private void error(String fileName)
    {
        if(DebugLog.TRACE_INF) dLog.prn("error(" + fileName + ")");
        handlePostProcessing(fileName, dirConf.onError);
    }

}
