/*
 * Starts the file-watching service. It reads an ini properties file for the log file, log level
 * and configuration file, parses that configuration into directories, and starts one timer-driven
 * DirectoryHandler per directory. A caller may supply one FileHandlerIntf that every directory
 * shares; otherwise each directory's handler is built by reflection from its configured class.
 * setServerClusterMode must be called before listenToFiles, because the flag is copied into each
 * DirectoryHandler when it is created.
 */
package com.belnonex.iflow.filelistener;

import com.belnonex.iflow.common.DebugLog;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

public class FileListener
{
    DebugLog dLog = new DebugLog("FileListener");
    
    static final String LOG_FILE_KEY    = "FileListenerLogFile";
    static final String LOG_LEVEL_KEY   = "LogLevel"; 
    static final String CONFIG_FILE_KEY = "FileListenerConfigFile";
    
    private boolean isClusterServer = false;

    public static void main(String[] args) throws Exception
    {
        if(args.length < 2)
        {
            System.out.println(
                "FileListener:Usage: java -DCONFIGDIRECTORY=<config directory> " +
                "-DCONFIGFILE=<iflow client config file> " +
                "com.belnonex.iflow.filelistener.FileListener " +
                " <iFlow ini file> <FileListernerService config file>");
            System.exit(-1);
        }
        FileListener fl = new FileListener();
        // Passing a null handler makes each directory use the class its configuration names.
        fl.listenToFiles(args,null);
    }
    
    private void listenToFiles(String logFileName, int logLevel, String confFileName, FileHandlerIntf useHandler)
        throws Exception
    {
        // The log level is set through a static call, before any directory is parsed or started.
        dLog.setOutput(logFileName, false);
        DebugLog.setOutputLevel(logLevel);
    
        listenToFiles(confFileName, useHandler);
    }
    
    public void listenToFiles(String[] args, FileHandlerIntf useHandler)
        throws Exception
    {
        if(DebugLog.TRACE_INF) dLog.prn(2, "listenToFiles(String[] args)");
        
        Properties iniProps = new Properties();
        FileInputStream iniIn = new FileInputStream(args[0]);
        try
        {
            iniProps.load(iniIn);
        }
        finally
        {
            iniIn.close();
        }

        String logFile   = iniProps.getProperty(LOG_FILE_KEY);
        // LogLevel must be present and an integer; otherwise parseInt throws, and the exception
        // propagates out through main.
        int    logLevel  = Integer.parseInt(iniProps.getProperty(LOG_LEVEL_KEY));
        String confFile  = iniProps.getProperty(CONFIG_FILE_KEY);
        
        listenToFiles(logFile, logLevel, confFile, useHandler);
    }
    
    public void listenToFiles(String configFileName,FileHandlerIntf useHandler)
    {    
        if(DebugLog.TRACE_INF) dLog.prn(2, "listenToFiles(" + configFileName + ")");
        
        ConfigParser cp = new ConfigParser();
        Vector dirConfs = cp.parse(configFileName);
        
        DirectoryConf dirConf = null;
        DirectoryHandler dh = null;
        
        // For each <Directory> specified in the config file
        // create a directory handler and start it.
        for(int i=0; i< dirConfs.size(); i++)
        {
        	dirConf = (DirectoryConf)(dirConfs.elementAt(i));
        	// Without a handler from the caller, each directory gets the one its FileHandlerClass names.
        	FileHandlerIntf handler = (useHandler != null) ? useHandler : createHandler(dirConf);
        	// A directory whose handler cannot be built is skipped, and the others still start.
        	if(handler == null) continue;
        	dh = new DirectoryHandler(dirConf,handler,isClusterServer);
        	// Each DirectoryHandler owns its own Timer, so this method returns at once and
        	// scanning continues on the timer threads.
        	dh.startTimer();
        }         
    }

    /**
     * The handler class a directory names, made with its FileHandlerConfiguration XML; null (logged)
     * when it can't be made, and the directory is then not watched.
     */
    private FileHandlerIntf createHandler(DirectoryConf dirConf)
    {
        try
        {
            // The class needs a public constructor that takes one String. It receives the raw
            // FileHandlerConfiguration content, which is null if the Directory had none.
            return (FileHandlerIntf)Class.forName(dirConf.fileHandlerClass)
                .getConstructor(String.class).newInstance(dirConf.fileHandlerConfigXml);
        }
        catch(Exception e)
        {
            dLog.prn(0, "Cannot create the file handler " + dirConf.fileHandlerClass + " for " + dirConf.dirPath);
            dLog.prn(e);
            return null;
        }
    }
    
    public void setServerClusterMode(boolean isClusterServer)
    {
        this.isClusterServer = isClusterServer;
    }
}
